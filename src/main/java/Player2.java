final class Player2 {
}
