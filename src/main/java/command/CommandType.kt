package command

/**
 * The kind of a decoded watch message (see ResponseParser); Failure and CrcFailure mark packets
 * that could not be decoded.
 */
enum class CommandType {
    /**
     * Failure marks an unknown type. CrcFailure marks a bad checksum, a packet still incomplete,
     * or a length beyond the packet, as the parser tests show.
     */
    Failure, CrcFailure,
    Pair, Power, Version, Log, CloseDevice, SetTime,
    PhoneControl, MusicControl, CameraControl, FindDevice, FindPhone, WristDetachment,
    SetNotDisturb, GetNotDisturb, SetHeartRate, GetHeartRate, SetState, GetState,
    SetUserInfo, GetUserInfo, SetGoals, GetGoals, SetClock, GetClock,
    SetHealthOpen, GetHealthOpen, SetRealTimeOpen, GetRealTimeOpen, RealTimeData, HealthDetail,
    SetLongSit, GetLongSit, SetDrinkWater, GetDrinkWater, SetContact, GetContact, SetSos, GetSos,
    SetEventReminder, GetEventReminder, SetSportMode, GetSportMode, SetWeather, SendMessage,
    DialInfo, SwitchDial, SendFile, SendFileInfo, ValidHistoryDates,
    HeartRateHistory, BloodPressureHistory, BloodOxygenHistory, BloodSugarHistory, TempHistory,
    PressureHistory, Mai, MetHistory, StepHistory, SportHistory
}
