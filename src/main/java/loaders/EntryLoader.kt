package loaders

/** Loads the entries a kind-23 bridge caches. */
interface EntryLoader
