final class TextFormat {
}
