final class Obstacle {
}
