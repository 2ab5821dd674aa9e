final class LoadingScene extends BaseScreen {
}
