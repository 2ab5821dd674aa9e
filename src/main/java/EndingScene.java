final class EndingScene extends Screen {
}
