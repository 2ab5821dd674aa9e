final class MapScene extends Screen {
}
