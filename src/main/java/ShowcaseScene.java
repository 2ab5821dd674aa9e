final class ShowcaseScene extends Screen {
}
