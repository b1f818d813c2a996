package dev.fluttercommunity.workmanager

/** The worker that runs a Dart task; only its class name is stored with the work here. */
class BackgroundWorker
