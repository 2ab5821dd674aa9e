abstract class SceneBase extends Screen {
}
