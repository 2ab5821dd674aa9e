final class StageRunner {
}
