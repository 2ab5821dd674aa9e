final class DisplayHolder {
}
