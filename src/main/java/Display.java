final class Display {
}
