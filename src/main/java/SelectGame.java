final class SelectGame {
}
