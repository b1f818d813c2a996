package extractor

/** A media extractor; extension classes implement it. */
interface StreamExtractor

/** Takes the tracks and samples that an extractor finds. */
interface ExtractorSink
