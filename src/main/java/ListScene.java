final class ListScene extends BaseScreen {
}
