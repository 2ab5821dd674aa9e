final class Scene extends Screen {
}
