// Stand-in for the Graph API server: records each request and answers with the error a test sets.
package sdk

object GraphServer {
    val requests = mutableListOf<GraphRequest>()
    var error: GraphError? = null

    @Synchronized
    fun answer(request: GraphRequest): GraphResult {
        requests.add(request)
        return GraphResult(error)
    }
}
