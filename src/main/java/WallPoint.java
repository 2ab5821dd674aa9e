final class WallPoint {
}
