final class CreditsScene extends GameCanvas {
}
