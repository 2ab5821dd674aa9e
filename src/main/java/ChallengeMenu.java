final class ChallengeMenu extends Screen {
}
