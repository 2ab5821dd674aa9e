final class LevelData {
}
