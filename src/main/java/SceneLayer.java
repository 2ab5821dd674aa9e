abstract class SceneLayer extends Screen {
}
