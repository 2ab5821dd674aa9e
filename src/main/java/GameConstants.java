interface GameConstants {
}
