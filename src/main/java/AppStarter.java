final class AppStarter {
}
