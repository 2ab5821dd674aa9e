final class Level {
}
