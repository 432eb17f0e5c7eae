// Stand-in for Expo's module definition DSL: records the module's name, its async functions and its
// OnDestroy listener for the host.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

class ModuleDefinitionData(
  val name: String,
  val asyncFunctions: Map<String, (List<Any?>) -> Any?>,
  val onDestroy: () -> Unit,
)

class ModuleDefinitionBuilder {
  private lateinit var name: String
  private val asyncFunctions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) {
    asyncFunctions[name] = { arguments -> body(arguments.single() as P0) }
  }

  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) {
    // Extra arguments are ignored and too few throw IndexOutOfBoundsException, where Expo rejects
    // a wrong argument count.
    asyncFunctions[name] = { (first, second) -> body(first as P0, second as P1) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, asyncFunctions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
