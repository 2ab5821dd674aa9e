interface Config {
}
