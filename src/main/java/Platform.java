final class Platform {
}
