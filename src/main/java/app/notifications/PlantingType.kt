/*
 * Maps integer codes to planting kinds; fromValue returns null for unknown codes.
 */
package app.notifications

enum class PlantingType(val value: Int) {
    PLANTING(0),
    PROTECTING(1);

    companion object {
        fun fromValue(value: Int): PlantingType? =
            values().find { it.value == value }
    }
}
