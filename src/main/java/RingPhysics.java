final class RingPhysics extends GameCanvas {
}
