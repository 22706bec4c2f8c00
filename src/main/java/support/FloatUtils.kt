package support

object FloatUtils : BaseConverter() {
    // Convert a float value to an integer representation
    @JvmStatic
    fun floatToInt(value: Float): Int {
        return BaseConverter.convertFloat(value)
    }
}
