final class ShopScene extends GameCanvas {
}
