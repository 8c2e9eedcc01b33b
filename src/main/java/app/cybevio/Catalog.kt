package app.cybevio

/** Items plus their group index. */
class Catalog<T>(val items: List<T>, val groups: LinkedHashMap<String, List<T>>)
