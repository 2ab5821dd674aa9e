final class FallingItem {
}
