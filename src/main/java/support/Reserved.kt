/*
 * Declares an empty module-internal class that carries the Internal annotation.
 */
package support

import annotations.Internal

@Internal
internal class Reserved
