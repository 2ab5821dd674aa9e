final class BonusScene extends Screen {
}
