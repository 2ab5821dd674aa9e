final class SpriteData {
}
