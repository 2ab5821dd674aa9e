final class Hud {
}
