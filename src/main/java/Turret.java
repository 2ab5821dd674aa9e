final class Turret {
}
