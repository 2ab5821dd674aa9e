final class DataLoader {
}
