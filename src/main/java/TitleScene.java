final class TitleScene extends GameCanvas {
}
