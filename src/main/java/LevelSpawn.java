final class LevelSpawn {
}
