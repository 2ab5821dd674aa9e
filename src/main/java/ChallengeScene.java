final class ChallengeScene extends GameCanvas {
}
