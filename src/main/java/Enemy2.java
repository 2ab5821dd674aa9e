final class Enemy2 {
}
