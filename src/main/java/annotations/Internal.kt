package annotations

/** Marks a declaration meant for use inside this module only. */
@Retention(AnnotationRetention.SOURCE)
annotation class Internal
