final class Strings {
}
