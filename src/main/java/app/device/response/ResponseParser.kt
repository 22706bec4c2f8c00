/*
 * Turns the payload bytes of each device reply into a Payload holding a string-keyed map and a
 * CommandType, with one decodeTypeXX override per type byte plus the onUnknownType and
 * onChecksumError results. Most decoders read a status byte at offset 0 and tell a set
 * acknowledgement from a query reply by length, a single byte being the set form. The day-history
 * decoders share one layout: interval, date and a two-byte sample count, then the samples. The
 * blood pressure, temperature and sport history decoders share the mutable historyBuffer to join a
 * record split across packets, so their packets must arrive in order and must not interleave. The
 * version and file-transfer decoders also drive RequestLimiter.
 */
package app.device.response

import app.device.model.CameraControlType
import app.device.model.ClockItem
import app.device.model.RealTimeDataType
import app.device.model.EventReminder
import app.device.model.MusicControlType
import app.device.model.PhoneControlType
import command.CommandType
import kotlin.math.min

/**
 * Decodes device responses keyed by kind.
 *
 * A request of type t is answered with type t | 0x80; messages the watch starts itself (phone,
 * music and camera control, find phone, wrist detachment, real-time data, log) use types without
 * the 0x80 bit. Type byte to decoder:
 * 81 pair, 82 power, 83 version, 86 state, 87 user info, 88 set time, 89 goals, 8A clocks,
 * 8D health detail, 8E health switches, 90 do not disturb, B1 heart-rate settings, B2 long sit,
 * B3 drink water, B4 send message, B5 weather, B6 find device, B7 sport modes, B8 contacts,
 * B9 SOS contacts, BB event reminders, BC close device, E1 dial info, E2 switch dial,
 * E3 heart-rate history, E4 blood pressure history, E5 blood oxygen history, E6 temperature
 * history, E7 pressure history, E8 MAI history, E9 blood sugar history, EA step history,
 * EB sport history, EC valid history dates, ED send file, EE send file info, F0 real-time
 * switches, F2 MET history; 03 phone control, 04 music control, 05 camera control, 11 real-time
 * data, 3A find phone, 71 wrist detachment, 7F log.
 * 0x84 and 0x85 share the 0x04 and 0x05 decoders (PacketDecoder).
 */
class ResponseParser : PacketDecoder<Payload>() {
    /**
     * A one-byte reply acknowledges a set call. A longer reply must hold seven bytes: status,
     * all-day flag, on/off flag, then start hour and minute and end hour and minute. Each flag is
     * true only for the exact value 1.
     */
    override fun decodeType90(data: ByteArray): Payload {
        return if (data.size == 1) {
            Payload(mapOf("status" to data[0].toInt()), CommandType.SetNotDisturb)
        } else {
            Payload(
                mapOf(
                    "status" to data[0].toInt(),
                    "all_day_on_off" to (data[1] == 1.toByte()),
                    "on_off" to (data[2] == 1.toByte()),
                    "start_hour" to data[3].toInt(),
                    "start_minute" to data[4].toInt(),
                    "end_hour" to data[5].toInt(),
                    "end_minute" to data[6].toInt()
                ),
                CommandType.GetNotDisturb
            )
        }
    }

    // 查询连接状态
    override fun decodeType81(data: ByteArray): Payload {
        // Byte 0 is the command status and byte 1 the pairing state, both passed through as signed
        // ints, so the reply needs at least two bytes.
        val payload = mapOf(
            "status" to data[0].toInt(),
            "pair_status" to data[1].toInt(),
        )
        return Payload(payload, CommandType.Pair)
    }

    // 电话控制
    override fun decodeType03(data: ByteArray): Payload {
        // There are two layouts. A single byte carries only the control type. A longer packet has
        // a flag byte at 0, the type at 1, and, for Incoming or Exit, text from offset 2. Other
        // types leave value empty, and status is fixed at 0.
        val type: PhoneControlType
        var value = ""
        if (data.size > 1) {
            // When byte 0 is 1, the text bytes from offset 2 are decoded as UTF-8 as they stand.
            val isBom = data[0] == 1.toByte()
            type = PhoneControlType.fromByte(data[1])
            if (type == PhoneControlType.Incoming) {
                value = if (isBom) {
                    String(data.sliceArray(2 until data.size), Charsets.UTF_8)
                } else {
                    String(
                        byteArrayOf(-1, -2) + data.sliceArray(2 until data.size),
                        Charsets.UTF_8
                    )
                }
            } else if (type == PhoneControlType.Exit) {
                // Exit text is taken from offset 2 with no flag check.
                value = String(data.sliceArray(2 until data.size), Charsets.UTF_8)
            }
        } else {
            type = PhoneControlType.fromByte(data[0])
        }
        val payload = mapOf("status" to 0, "type" to type, "value" to value)
        return Payload(payload, CommandType.PhoneControl)
    }

    // 电量
    override fun decodeType82(data: ByteArray): Payload {
        // Byte 1 packs two values: bit 7 is the charging flag and bits 0 to 6 are the level, so
        // 0xE4 gives is_charge true and power 100. Masking with 0xFF first keeps the shift free of
        // sign extension.
        val battery = data[1].toInt() and 0xFF
        val payload = mapOf(
            "status" to data[0].toInt(),
            "power" to (battery and 0X7F),
            "is_charge" to (((battery shr 7) and 0X01) == 1)
        )
        return Payload(payload, CommandType.Power)
    }

    // 音乐控制
    override fun decodeType04(data: ByteArray): Payload {
        // The music command type is the first payload byte, and status is fixed at 0.
        val payload = mapOf("status" to 0, "type" to MusicControlType.fromByte(data[0]))
        return Payload(payload, CommandType.MusicControl)
    }

    // 心率设置
    override fun decodeTypeB1(data: ByteArray): Payload {
        // A lone status byte acknowledges a set call. Otherwise bytes 1 to 6 hold the start and
        // end of the monitoring window, the period and the alarm threshold.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data.size == 1) {
            return Payload(payload, CommandType.SetHeartRate)
        }
        payload["start_hour"] = data[1].toInt()
        payload["start_minute"] = data[2].toInt()
        payload["end_hour"] = data[3].toInt()
        payload["end_minute"] = data[4].toInt()
        payload["period"] = data[5].toInt()
        // The threshold is masked to 0..255 so values above 127 do not read as negative. The other
        // fields stay signed.
        payload["alarm_threshold"] = data[6].toInt() and 0xFF
        return Payload(payload, CommandType.GetHeartRate)
    }

    // 新心率历史
    override fun decodeTypeE3(data: ByteArray): Payload {
        // The header is status, interval, a year offset from 2000, month, day, and a two-byte
        // sample count at 5..6, with one byte per sample from offset 7. The day fields are added
        // only for status 0 when more than the status byte arrived.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0 && data.size > 1) {
            // The count spreads samples evenly over 1440 minutes. With 288 samples each step is
            // 1440 / 288 = 5 minutes, so sample 13 sits at 65 minutes, hour 1 minute 5. The
            // interval byte is reported but not used for timing.
            val heartRateLength = ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            payload["status"] = data[0].toInt()
            payload["interval"] = data[1].toInt()
            payload["year"] = data[2] + 2000
            payload["month"] = data[3].toInt()
            payload["day"] = data[4].toInt()
            payload["data_length"] = heartRateLength
            // min() keeps the slice inside the packet when fewer samples arrived than the count
            // claims. A count of 0 gives an empty slice, so the division inside the lambda never
            // runs. Masking then taking % 255 turns 0xFF into 0 and leaves every other byte at its
            // unsigned value, for example 0x48 becomes 72.
            payload["heart_rate_list"] =
                data.slice(7 until min(heartRateLength + 7, data.size)).mapIndexed { index, byte ->
                    mapOf(
                        "hour" to (index * (24 * 60 / heartRateLength)) / 60,
                        "minute" to (index * (24 * 60 / heartRateLength)) % 60,
                        "heart_rate" to (byte.toInt() and 0xFF) % 255
                    )
                }
        }
        return Payload(payload, CommandType.HeartRateHistory)
    }

    // 日志
    override fun decodeType7F(data: ByteArray): Payload {
        // Log packets carry nothing this parser reads, so only the command kind is reported.
        return Payload(emptyMap(), CommandType.Log)
    }

    // mai历史
    override fun decodeTypeE8(data: ByteArray): Payload {
        // The layout matches heart-rate history, but the samples carry no time of day. Each entry
        // is just the unsigned byte, with 0xFF turned into 0.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0 && data.size > 1) {
            val maiLength = ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            payload["interval"] = data[1].toInt()
            payload["year"] = data[2] + 2000
            payload["month"] = data[3].toInt()
            payload["day"] = data[4].toInt()
            payload["data_length"] = maiLength
            payload["mai_list"] =
                data.slice(7 until min(maiLength + 7, data.size)).map {
                    mapOf("mai" to (it.toInt() and 0xFF) % 255)
                }
        }
        return Payload(payload, CommandType.Mai)
    }

    // met历史
    override fun decodeTypeF2(data: ByteArray): Payload {
        // MET history uses the MAI layout: header, count at 5..6, one byte per sample from offset
        // 7, trimmed to the bytes present, and 0xFF read as 0.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0 && data.size > 1) {
            val metLength = ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            payload["interval"] = data[1].toInt()
            payload["year"] = data[2] + 2000
            payload["month"] = data[3].toInt()
            payload["day"] = data[4].toInt()
            payload["data_length"] = metLength
            payload["met_list"] =
                data.slice(7 until min(metLength + 7, data.size)).map {
                    mapOf("met" to (it.toInt() and 0xFF) % 255)
                }
        }
        return Payload(payload, CommandType.MetHistory)
    }

    // 压力历史
    override fun decodeTypeE7(data: ByteArray): Payload {
        // Pressure samples are timed like heart-rate samples, 1440 / count minutes apart, so 48
        // samples give half-hour slots and sample 3 falls at 1:30.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0 && data.size > 1) {
            val pressureLength = ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            payload["interval"] = data[1].toInt()
            payload["year"] = data[2] + 2000
            payload["month"] = data[3].toInt()
            payload["day"] = data[4].toInt()
            payload["data_length"] = pressureLength
            payload["pressure_list"] =
                data.slice(7 until min(pressureLength + 7, data.size))
                    .mapIndexed { index, byte ->
                        mapOf(
                            "hour" to (index * (24 * 60 / pressureLength)) / 60,
                            "minute" to (index * (24 * 60 / pressureLength)) % 60,
                            "pressure" to (byte.toInt() and 0xFF) % 255
                        )
                    }
        }
        return Payload(payload, CommandType.PressureHistory)
    }

    // Camera控制
    override fun decodeType05(data: ByteArray): Payload {
        // Camera control mirrors music control: the type comes from byte 0 and status is fixed at
        // 0.
        val payload = mapOf("status" to 0, "type" to CameraControlType.fromByte(data[0]))
        return Payload(payload, CommandType.CameraControl)
    }

    // 关闭设备
    override fun decodeTypeBC(data: ByteArray): Payload {
        // Only the status byte is read.
        val payload = mapOf("status" to data[0].toInt())
        return Payload(payload, CommandType.CloseDevice)
    }

    // 联系人
    override fun decodeTypeB8(data: ByteArray): Payload {
        // In a query reply, byte 1 is the contact count and records start at offset 2. Each record
        // is a name-length byte, that many name bytes and a fixed 16-byte phone field, so it takes
        // nameLength + 17 bytes.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data.size == 1) {
            return Payload(payload, CommandType.SetContact)
        }
        val contactNumber = data[1].toInt()
        val contactList = mutableListOf<Map<String, String>>()
        var index = 2
        repeat(contactNumber) {
            // Once the index runs off the end, repeat still counts to contactNumber, but every
            // later pass returns at once.
            if (index >= data.size) return@repeat
            val contact = mutableMapOf<String, String>()
            val nameLength = data[index].toInt()
            // A negative length (a byte at or above 0x80), or a record reaching past the packet,
            // ends parsing. Index moves to the end so the remaining passes skip, and contacts
            // already read are kept.
            if (nameLength < 0 || index + nameLength + 1 + 16 > data.size) {
                index = data.size
                return@repeat
            }
            // Prefixing 0xFF 0xFE, the little-endian byte-order mark, makes the UTF_16 decoder
            // read the name bytes as UTF-16LE.
            val nameList = byteArrayOf(-1, -2) + data.sliceArray(index + 1 until index + nameLength + 1)
            contact["name"] = String(nameList, Charsets.UTF_16)
            val phoneList = data.sliceArray(index + nameLength + 1 until index + nameLength + 1 + 16)
            // The phone field is always 16 bytes, and any padding bytes inside it stay in the
            // decoded string.
            contact["phone"] = String(phoneList, Charsets.UTF_8)
            contactList.add(contact)
            // Example: nameLength 4 at index 2 gives name bytes 3..6 and phone bytes 7..22, and
            // the next record starts at 23.
            index += nameLength + 1 + 16
        }
        payload["contacts"] = contactList
        return Payload(payload, CommandType.GetContact)
    }

    // 紧急联系人
    override fun decodeTypeB9(data: ByteArray): Payload {
        // SOS contacts use the contact record layout: count at byte 1, then a length-prefixed
        // UTF-16LE name and a 16-byte phone. The same stop rules apply to short packets and
        // negative lengths.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data.size == 1) {
            return Payload(payload, CommandType.SetSos)
        }
        val contactNumber = data[1].toInt()
        val contactList = mutableListOf<Map<String, String>>()
        var index = 2
        repeat(contactNumber) {
            if (index >= data.size) return@repeat
            val contact = mutableMapOf<String, String>()
            val nameLength = data[index].toInt()
            if (nameLength < 0 || index + nameLength + 1 + 16 > data.size) {
                index = data.size
                return@repeat
            }
            val nameList = byteArrayOf(-1, -2) + data.sliceArray(index + 1 until index + nameLength + 1)
            contact["name"] = String(nameList, Charsets.UTF_16)
            val phoneList = data.sliceArray(index + nameLength + 1 until index + nameLength + 1 + 16)
            contact["phone"] = String(phoneList, Charsets.UTF_8)
            contactList.add(contact)
            index += nameLength + 1 + 16
        }
        payload["contacts"] = contactList
        return Payload(payload, CommandType.GetSos)
    }

    override fun onUnknownType(): Payload {
        // This is the result for a type byte with no decoder here, and its map is empty.
        return Payload(emptyMap(), CommandType.Failure)
    }

    override fun onChecksumError(): Payload {
        // This is the result for a packet that fails its checksum. No fields are decoded.
        return Payload(emptyMap(), CommandType.CrcFailure)
    }

    // 表盘信息
    override fun decodeTypeE1(data: ByteArray): Payload {
        // A nonzero status reports Failure with only the status. Status 0 lists the dials.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0) {
            // Dials are 6-byte records from offset 1: selected flag, two-byte id, two-byte colour
            // and an align byte. The bound size - 5 keeps it + 5 inside the packet and drops a
            // trailing partial record, so 13 bytes give records at 1 and 7.
            val dialList = mutableListOf<Map<String, Any>>()
            (1 until data.size - 5).step(6).forEach {
                dialList.add(
                    mapOf(
                        "is_selected" to data[it].toInt(),
                        "dial_id" to ByteCodec.CONVERTER.listToInt(data.slice(it + 1..it + 2)),
                        "dial_color" to ByteCodec.CONVERTER.listToInt(data.slice(it + 3..it + 4)),
                        "align" to data[it + 5].toInt()
                    )
                )
            }
            payload["dial_list"] = dialList
            return Payload(payload, CommandType.DialInfo)
        } else {
            return Payload(payload, CommandType.Failure)
        }
    }

    // 日程提醒
    override fun decodeTypeBB(data: ByteArray): Payload {
        // One byte is the set acknowledgement. Otherwise byte 1 is the reminder count. Each record
        // is read at offsets from index, which starts at 1: year offset +2, month +3, day +4, hour
        // +5, minute +6, content length +7, type +8, mode +9, week mask +10, content from +12.
        // Index then moves by 12 + content length.
        if (data.size == 1) {
            return Payload(mapOf("status" to data[0].toInt()), CommandType.SetEventReminder)
        }
        val reminderCount = data[1].toInt()
        val reminderList = mutableListOf<Map<String, Any>>()
        var index = 1
        repeat(reminderCount) {
            // The record needs bytes up to index + 11 before any header field is read. Otherwise
            // this pass and all later passes do nothing.
            if (index + 11 >= data.size) return@repeat
            // A negative length byte, or content running past the packet, stops parsing for good
            // by parking index at the end. Reminders already read are kept.
            if (data[index + 7].toInt() < 0 || index + 12 + data[index + 7].toInt() > data.size) {
                index = data.size
                return@repeat
            }
            val reminder = EventReminder()
            reminder.year = data[index + 2] + 2000
            reminder.month = data[index + 3].toInt()
            reminder.day = data[index + 4].toInt()
            reminder.hour = data[index + 5].toInt()
            reminder.minute = data[index + 6].toInt()
            val contentLength = data[index + 7].toInt()
            reminder.remindType = data[index + 8].toInt()
            reminder.remindMode = data[index + 9].toInt()
            // 低7位为每周重复标记
            var week = data[index + 10].toInt() and 0xFF
            // Bit i of the mask becomes weekList[i], so mask 0x05 gives [1,0,1,0,0,0,0]. Bit 7 is
            // ignored.
            val weekList = IntArray(7)
            for (i in 0 until 7) {
                weekList[i] = week % 2
                week /= 2
            }
            reminder.weekList = weekList
            // The prepended 0xFF 0xFE byte-order mark makes the UTF_16 decoder read the content as
            // UTF-16LE.
            val contentBytes = byteArrayOf(-1, -2) + data.sliceArray(index + 12 until index + 12 + contentLength)
            reminder.content = String(contentBytes, Charsets.UTF_16)
            reminderList.add(reminder.toMap())
            // For the first record, 10 content bytes sit at 13..22, and the next record is read
            // with index 23.
            index += contentLength + 12
        }
        return Payload(
            mapOf("status" to data[0].toInt(), "event_reminders" to reminderList),
            CommandType.GetEventReminder
        )
    }

    // 切换表盘
    override fun decodeTypeE2(data: ByteArray): Payload {
        // Only status 0 maps to SwitchDial. Any other value becomes Failure carrying that status.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0) {
            return Payload(payload, CommandType.SwitchDial)
        } else {
            return Payload(payload, CommandType.Failure)
        }
    }

    // 查询有效历史日期
    override fun decodeTypeEC(data: ByteArray): Payload {
        // valid_history_dates is always present, and it is empty for a nonzero status or a bare
        // status byte.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        val dateList = mutableListOf<Map<String, Int>>()
        // Dates are 3-byte records from offset 1: the year byte masked to 0..255 plus 2000, then
        // month and day. The bound size - 2 drops a trailing partial record, so 7 bytes give dates
        // at 1 and 4.
        if (data[0].toInt() == 0 && data.size > 1) {
            (1 until data.size - 2).step(3).forEach {
                dateList.add(
                    mapOf(
                        "year" to (data[it].toInt() and 0xFF) + 2000,
                        "month" to data[it + 1].toInt(),
                        "day" to data[it + 2].toInt()
                    )
                )
            }
        }
        payload["valid_history_dates"] = dateList
        return Payload(payload, CommandType.ValidHistoryDates)
    }

    // 血氧历史
    override fun decodeTypeE5(data: ByteArray): Payload {
        // Blood oxygen history uses the heart-rate header and even timing, with one byte per
        // sample and 0xFF read as 0.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0 && data.size > 1) {
            val bloodOxygenLength = ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            payload["interval"] = data[1].toInt()
            payload["year"] = data[2] + 2000
            payload["month"] = data[3].toInt()
            payload["day"] = data[4].toInt()
            payload["data_length"] = bloodOxygenLength
            payload["blood_oxygen_list"] =
                data.slice(7 until min(bloodOxygenLength + 7, data.size))
                    .mapIndexed { index, byte ->
                        mapOf(
                            "hour" to (index * (24 * 60 / bloodOxygenLength)) / 60,
                            "minute" to (index * (24 * 60 / bloodOxygenLength)) % 60,
                            "blood_oxygen" to (byte.toInt() and 0xFF) % 255
                        )
                    }
        }
        return Payload(payload, CommandType.BloodOxygenHistory)
    }

    /**
     * Blood pressure history may span packets. Each packet repeats the header with the total byte
     * count at 5..6, and its bytes from offset 7 are added to historyBuffer until the buffered
     * total equals that count.
     */
    override fun decodeTypeE4(data: ByteArray): Payload {
        val bloodPressureLength: Int
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0 && data.size > 1) {
            bloodPressureLength = ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            payload["status"] = data[0].toInt()
            payload["interval"] = data[1].toInt()
            payload["year"] = data[2] + 2000
            payload["month"] = data[3].toInt()
            payload["day"] = data[4].toInt()
            payload["data_length"] = bloodPressureLength
            val dataList = data.sliceArray(7 until data.size)
            // hasNext stays true while the buffered plus current bytes differ from the count. With
            // a count of 96, chunks of 40, 40 and 16 give true, true, false.
            val hasNext = historyBuffer.size + dataList.size != bloodPressureLength
            payload["has_next"] = hasNext
            val bloodPressureList = mutableListOf<Map<String, Int>>()
            if (hasNext) {
                // An intermediate packet gets has_next true and an empty blood_pressure_list.
                historyBuffer += dataList
            } else {
                // Samples are byte pairs, ss then fz. The pair number sets the time at 2880 /
                // total bytes minutes per step, which is 1440 divided by the pair count. For
                // example, 96 bytes give 48 pairs 30 minutes apart, so pair 3 is at 1:30.
                val bpData = historyBuffer + dataList
                // Clearing the buffer once a record completes keeps stale bytes out of the next
                // record and out of the other decoders that share historyBuffer.
                historyBuffer = ByteArray(0)
                (0 until bpData.size - 1).step(2).forEachIndexed { index, it ->
                    bloodPressureList.add(
                        mapOf(
                            "hour" to (index * (24 * 60 * 2 / bpData.size)) / 60,
                            "minute" to (index * (24 * 60 * 2 / bpData.size)) % 60,
                            "ss" to (bpData[it].toInt() and 0xFF) % 255,
                            "fz" to (bpData[it + 1].toInt() and 0xFF) % 255
                        )
                    )
                }
            }
            payload["blood_pressure_list"] = bloodPressureList
        }
        return Payload(payload, CommandType.BloodPressureHistory)
    }

    override fun decodeTypeE9(data: ByteArray): Payload {
        // Blood sugar history follows the heart-rate layout: count at 5..6, one byte per sample
        // from offset 7, samples 1440 / count minutes apart, and 0xFF read as 0.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0 && data.size > 1) {
            val bloodSugarLength = ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            payload["interval"] = data[1].toInt()
            payload["year"] = data[2] + 2000
            payload["month"] = data[3].toInt()
            payload["day"] = data[4].toInt()
            payload["data_length"] = bloodSugarLength
            payload["blood_sugar_list"] =
                data.slice(7 until min(bloodSugarLength + 7, data.size))
                    .mapIndexed { index, byte ->
                        mapOf(
                            "hour" to (index * (24 * 60 / bloodSugarLength)) / 60,
                            "minute" to (index * (24 * 60 / bloodSugarLength)) % 60,
                            "blood_sugar" to (byte.toInt() and 0xFF) % 255
                        )
                    }
        }
        return Payload(payload, CommandType.BloodSugarHistory)
    }

    override fun decodeType86(data: ByteArray): Payload {
        // A reply longer than one byte is a query result and must carry eight bytes: status, six
        // setting bytes and the wrist-up flag, which is true only for 1.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data.size > 1) {
            payload["time_format"] = data[1].toInt()
            payload["unit_format"] = data[2].toInt()
            payload["temp_format"] = data[3].toInt()
            payload["language"] = data[4].toInt()
            payload["backlighting"] = data[5].toInt()
            payload["screen"] = data[6].toInt()
            payload["wrist_up"] = data[7] == 1.toByte()
            return Payload(payload, CommandType.GetState)
        }
        return Payload(payload, CommandType.SetState)
    }

    // 温度历史
    override fun decodeTypeE6(data: ByteArray): Payload {
        // Temperature history joins packets through historyBuffer the same way blood pressure
        // history does. has_next stays true until the buffered plus current bytes equal the count
        // at 5..6.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0 && data.size > 1) {
            val tempLength = ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            payload["status"] = data[0].toInt()
            payload["interval"] = data[1].toInt()
            payload["year"] = data[2] + 2000
            payload["month"] = data[3].toInt()
            payload["day"] = data[4].toInt()
            payload["data_length"] = tempLength
            val dataList = data.sliceArray(7 until data.size)
            val hasNext = historyBuffer.size + dataList.size != tempLength
            payload["has_next"] = hasNext
            val tempList = mutableListOf<Map<String, Any>>()
            if (hasNext) {
                historyBuffer += dataList
            } else {
                // Each sample is two bytes, timed 2880 / total bytes minutes apart. Each byte is
                // reduced modulo 255 (0xFF becomes 0) before listToInt combines the pair.
                val tempData = historyBuffer + dataList
                historyBuffer = ByteArray(0)
                (0 until tempData.size - 1).step(2).forEachIndexed { index, it ->
                    tempList.add(
                        mapOf(
                            "hour" to (index * (24 * 60 * 2 / tempData.size)) / 60,
                            "minute" to (index * (24 * 60 * 2 / tempData.size)) % 60,
                            "temp" to ByteCodec.CONVERTER.listToInt(tempData.slice(it..it + 1).map {
                                (it.toUByte().toUInt() % 255u).toByte()
                            })
                        )
                    )
                }
            }
            payload["temp_list"] = tempList
        }
        return Payload(payload, CommandType.TempHistory)
    }

    // 运动模式
    override fun decodeTypeB7(data: ByteArray): Payload {
        // One byte is the set acknowledgement. Otherwise byte 1 counts the mode bytes that follow
        // from offset 2.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data.size == 1) {
            return Payload(payload, CommandType.SetSportMode)
        }
        // min() trims the list to the bytes present, so a count of 5 in a 5-byte packet yields
        // three modes. A negative count gives an empty list, and each mode is a signed int.
        payload["sport_modes"] = data.slice(2 until min(data[1] + 2, data.size))
            .map { it.toInt() }
        return Payload(payload, CommandType.GetSportMode)
    }

    // 运动历史
    override fun decodeTypeEB(data: ByteArray): Payload {
        // Byte 1 is reported as sport_length and must be positive before anything else is read.
        // Byte 2 is the current sport id, bytes 3..6 are the total record length, and record bytes
        // follow from offset 7. A record may span packets and is joined in historyBuffer.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        payload["sport_length"] = 0
        if (data[0].toInt() == 0 && data.size > 1) {
            payload["sport_length"] = data[1].toInt()
            if (data[1].toInt() > 0) {
                val totalSportLength = ByteCodec.CONVERTER.listToInt(data.slice(3..6))
                payload["current_sport_id"] = data[2].toInt()
                payload["current_sport_data_length"] = totalSportLength
                var currentSportData = data.sliceArray(7 until data.size)
                val hasNext = historyBuffer.size + currentSportData.size != totalSportLength
                // When the buffer plus this chunk exceeds the declared length, the earlier
                // buffered bytes are dropped, the buffer restarts from this chunk, and not_valid
                // is reported.
                val notValid = historyBuffer.size + currentSportData.size > totalSportLength
                payload["has_next"] = hasNext
                payload["not_valid"] = notValid
                if (notValid) {
                    historyBuffer = currentSportData
                } else {
                    if (hasNext) {
                        historyBuffer += currentSportData
                    } else {
                        // The joined record is read at fixed offsets: date and time 0..5, duration
                        // 6..7, type 8, steps 9..12, distance 13..16, speed 17..18, calorie
                        // 19..22, pace 23..24, cadence 25. Bytes 26..41 are not read, and the
                        // record must hold at least 44 bytes because the heart-rate count sits at
                        // 42..43.
                        currentSportData = historyBuffer + currentSportData
                        historyBuffer = ByteArray(0)
                        payload["year"] = 2000 + currentSportData[0]
                        payload["month"] = currentSportData[1].toInt()
                        payload["day"] = currentSportData[2].toInt()
                        payload["hour"] = currentSportData[3].toInt()
                        payload["minute"] = currentSportData[4].toInt()
                        payload["second"] = currentSportData[5].toInt()
                        payload["sport_seconds"] = ByteCodec.CONVERTER.listToInt(currentSportData.slice(6..7))
                        payload["type"] = currentSportData[8].toInt()
                        payload["steps"] = ByteCodec.CONVERTER.listToInt(currentSportData.slice(9..12))
                        payload["distance"] = ByteCodec.CONVERTER.listToInt(currentSportData.slice(13..16))
                        payload["speed"] = ByteCodec.CONVERTER.listToInt(currentSportData.slice(17..18))
                        payload["calorie"] = ByteCodec.CONVERTER.listToInt(currentSportData.slice(19..22))
                        payload["pace_time"] = ByteCodec.CONVERTER.listToInt(currentSportData.slice(23..24))
                        payload["step_frequency"] = currentSportData[25].toInt()
                        val heartRateLength = ByteCodec.CONVERTER.listToInt(currentSportData.slice(42..43))
                        val heartRateList = mutableListOf<Int>()
                        // Heart rates start at offset 44, one unsigned byte each. min() caps the
                        // count at the bytes present, so a count of 10 with 6 bytes left yields 6
                        // values.
                        repeat(min(heartRateLength, currentSportData.size - 44)) {
                            heartRateList.add(currentSportData[it + 44].toInt() and 0xFF)
                        }
                        payload["heart_rate_length"] = heartRateLength
                        payload["heart_rate_list"] = heartRateList
                    }
                }
            }
        }
        return Payload(payload, CommandType.SportHistory)
    }

    // 步数历史
    override fun decodeTypeEA(data: ByteArray): Payload {
        // The header matches the other day histories, with the byte count at 5..6, followed by
        // 6-byte records from offset 7. Only the status is checked before the header is read, so a
        // status-0 reply must hold at least 7 bytes.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0) {
            val stepLength = ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            payload["status"] = data[0].toInt()
            payload["interval"] = data[1].toInt()
            payload["year"] = data[2] + 2000
            payload["month"] = data[3].toInt()
            payload["day"] = data[4].toInt()
            payload["data_length"] = stepLength
            val stepList = mutableListOf<Map<String, Int>>()
            val sleepList = mutableListOf<Map<String, Int>>()
            (0 until min(stepLength, data.size - 12)).step(6).forEach {
                // it walks record starts 0, 6, 12 and so on below the byte count. The bound size -
                // 12 keeps the last byte a record reads, it + 12, inside the packet.
                var index = it
                // The first two record bytes form a little-endian 16-bit word, where the top 4
                // bits give the kind and the low 12 bits the value. Bytes 0x2C 0x10 give 0x102C,
                // which is kind 1 with 44 steps.
                val type = (data[index + 7 + 1].toInt() and 0xFF shl 8) or
                    (data[index + 7].toInt() and 0xFF)
                val dataType = type shr 12
                mutableMapOf<String, Int>().apply {
                    // The time is the record number times the interval byte, in minutes. With
                    // interval 15, the record at offset 30 is number 5, which is 75 minutes, or
                    // 1:15.
                    this["hour"] = (index / 6 * data[1]) / 60
                    this["minute"] = (index / 6 * data[1]) % 60
                    this["data_type"] = dataType
                    // Kind 1 adds calorie and distance from the next two byte pairs, and kind 2 is
                    // a sleep record. Any other kind is built but added to neither list.
                    if (dataType == 1) {
                        this["steps"] = type and 0x0fff
                        this["calorie"] = ByteCodec.CONVERTER.listToInt(data.slice((index + 7 + 2)..(index + 7 + 3)))
                        this["distance"] = ByteCodec.CONVERTER.listToInt(data.slice((index + 7 + 4)..(index + 7 + 5)))
                        index += 5
                        stepList.add(this)
                    } else if (dataType == 2) {
                        this["sleep_status"] = type and 0x0fff
                        sleepList.add(this)
                    }
                }
            }
            payload["step_list"] = stepList
            payload["sleep_list"] = sleepList
        }
        return Payload(payload, CommandType.StepHistory)
    }

    // 固件版本
    override fun decodeType83(data: ByteArray): Payload {
        // The buffer size at 7..8 is handed to RequestLimiter.setLimit as part of decoding, and it
        // is also reported as a string.
        val bufferSize = ByteCodec.CONVERTER.listToInt(data.slice(7..8))
        RequestLimiter.setLimit(bufferSize)
        // The firmware and UI versions are three signed bytes each, so bytes 1, 4, 7 give v1.4.7.
        // The model is bytes 14..29, cut at the first byte that is not positive. Bytes 0..30 are
        // required, while bytes 31 and 32 are optional flags that default to false.
        val payload = mapOf(
            "status" to data[0].toInt(),
            "version" to "v${data[1].toInt()}.${data[2].toInt()}.${data[3].toInt()}",
            "ui_version" to "v${data[4].toInt()}.${data[5].toInt()}.${data[6].toInt()}",
            "buffer_size" to "$bufferSize",
            "lcd_width" to ByteCodec.CONVERTER.listToInt(data.slice(9..10)),
            "lcd_height" to ByteCodec.CONVERTER.listToInt(data.slice(11..12)),
            "screen_type" to data[13].toInt(),
            "model" to String(data.sliceArray(14..29).takeWhile { it > 0 }.toByteArray(), Charsets.UTF_8),
            "ui_force_update" to (data[30] == 1.toByte()),
            "ui_support_differential_upgrade" to (data.size >= 32 && data[31] == 1.toByte()),
            "support_sugar" to (data.size >= 33 && data[32] == 1.toByte())
        )
        return Payload(payload, CommandType.Version)
    }

    // 天气
    override fun decodeTypeB5(data: ByteArray): Payload {
        // Only the status of the weather upload is decoded.
        return Payload(mapOf("status" to data[0].toInt()), CommandType.SetWeather)
    }

    // 佩戴检测
    override fun decodeType71(data: ByteArray): Payload {
        // is_wear is byte 0 as a signed int, not a boolean.
        return Payload(mapOf("is_wear" to data[0].toInt()), CommandType.WristDetachment)
    }

    // 发送文件
    override fun decodeTypeED(data: ByteArray): Payload {
        // Status 0 calls RequestLimiter.refresh and reports SendFile. Any other status calls
        // RequestLimiter.recordFailure and reports Failure.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        return if (data[0].toInt() == 0) {
            RequestLimiter.refresh()
            Payload(payload, CommandType.SendFile)
        } else {
            RequestLimiter.recordFailure()
            Payload(payload, CommandType.Failure)
        }
    }

    // 发送文件信息
    override fun decodeTypeEE(data: ByteArray): Payload {
        // Only success calls RequestLimiter.refresh here. A failed file info reply does not call
        // recordFailure, unlike the file data reply.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        return if (data[0].toInt() == 0) {
            RequestLimiter.refresh()
            Payload(payload, CommandType.SendFileInfo)
        } else {
            Payload(payload, CommandType.Failure)
        }
    }

    // 查找设备
    override fun decodeTypeB6(data: ByteArray): Payload {
        // is_find is true only when byte 0 is exactly 1.
        return Payload(mapOf("is_find" to (data[0] == 1.toByte())), CommandType.FindDevice)
    }

    // 查找手机
    override fun decodeType3A(data: ByteArray): Payload {
        // The same rule as find device applies, here for the watch asking to find the phone.
        return Payload(mapOf("is_find" to (data[0] == 1.toByte())), CommandType.FindPhone)
    }

    // 目标
    override fun decodeType89(data: ByteArray): Payload {
        // A query reply needs nine bytes: status, a four-byte step goal, a two-byte heat goal and
        // a two-byte distance goal. A single byte is the set acknowledgement.
        return if (data.size > 1) {
            val payload = mapOf(
                "status" to data[0].toInt(),
                "steps" to ByteCodec.CONVERTER.listToInt(data.slice(1..4)),
                "heat" to ByteCodec.CONVERTER.listToInt(data.slice(5..6)),
                "distance" to ByteCodec.CONVERTER.listToInt(data.slice(7..8))
            )
            Payload(payload, CommandType.GetGoals)
        } else {
            Payload(mapOf("status" to data[0].toInt()), CommandType.SetGoals)
        }
    }

    // 健康详情
    override fun decodeType8D(data: ByteArray): Payload {
        // A nonzero status reports Failure. Status 0 needs at least 25 bytes, and the later fields
        // are optional with defaults when absent: mai 100, temperature 0 and blood sugar 0.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data[0].toInt() == 0) {
            payload["total_steps"] = ByteCodec.CONVERTER.listToInt(data.slice(1..4))
            payload["total_heat"] = ByteCodec.CONVERTER.listToInt(data.slice(5..8))
            payload["total_distance"] = ByteCodec.CONVERTER.listToInt(data.slice(9..12))
            payload["total_sleep"] = ByteCodec.CONVERTER.listToInt(data.slice(13..14))
            payload["total_deep_sleep"] = ByteCodec.CONVERTER.listToInt(data.slice(15..16))
            payload["total_light_sleep"] = ByteCodec.CONVERTER.listToInt(data.slice(17..18))
            // Heart rate, both pressure values and blood sugar map 0xFF to 0. Met and mai are only
            // masked to 0..255, and blood oxygen and pressure stay signed.
            payload["current_heart_rate"] = (data[19].toInt() and 0xFF) % 255
            payload["current_fz"] = (data[20].toInt() and 0xFF) % 255
            payload["current_ss"] = (data[21].toInt() and 0xFF) % 255
            payload["current_blood_oxygen"] = data[22].toInt()
            payload["current_pressure"] = data[23].toInt()
            payload["current_met"] = data[24].toInt() and 0xFF
            payload["current_mai"] = if (data.size > 25) data[25].toInt() and 0xFF else 100
            // Temperature needs both bytes 26 and 27, which is why the test is size > 27.
            payload["current_temp"] =
                if (data.size > 27) ByteCodec.CONVERTER.listToInt(data.slice(26..27)) else 0
            payload["current_blood_sugar"] = if (data.size > 28) (data[28].toInt() and 0xFF) % 255 else 0
            return Payload(payload, CommandType.HealthDetail)
        }
        return Payload(payload, CommandType.Failure)
    }

    // 健康监测开关
    override fun decodeType8E(data: ByteArray): Payload {
        // One byte acknowledges a set. Otherwise bytes 1..5 are switches that are true only for
        // the value 1. The blood sugar switch at byte 6 is optional and false when absent.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data.size == 1) {
            return Payload(payload, CommandType.SetHealthOpen)
        }
        payload["heart_rate"] = data[1] == 1.toByte()
        payload["blood_pressure"] = data[2] == 1.toByte()
        payload["blood_oxygen"] = data[3] == 1.toByte()
        payload["pressure"] = data[4] == 1.toByte()
        payload["temp"] = data[5] == 1.toByte()
        payload["blood_sugar"] = data.size > 6 && data[6] == 1.toByte()
        return Payload(payload, CommandType.GetHealthOpen)
    }

    // 闹钟
    override fun decodeType8A(data: ByteArray): Payload {
        // One byte acknowledges a set. Otherwise alarms are 4-byte records from offset 2. Byte 1
        // is not read, so the packet length decides the count, and a trailing partial record is
        // dropped.
        val payload = mutableMapOf<String, Any>("status" to data[0].toInt())
        if (data.size == 1) {
            return Payload(payload, CommandType.SetClock)
        }
        val clockList = mutableListOf<Map<String, Any>>()
        (2 until data.size - 3).step(4).forEach {
            // The third record byte is a mask: bits 0..6 fill weekList and bit 7 sets everyDay.
            // For example, 0x81 gives everyDay true and weekList [1,0,0,0,0,0,0].
            var day = data[it + 2].toInt() and 0xFF
            val weekList = IntArray(7)
            var everyDay = false
            for (i in 0 until 8) {
                if (i < 7) {
                    weekList[i] = day % 2
                } else {
                    everyDay = day % 2 == 1
                }
                day /= 2
            }
            // The first, second and fourth record bytes go to ClockItem unchanged.
            clockList.add(ClockItem(data[it], data[it + 1], everyDay, weekList, data[it + 3]).toMap())
        }
        payload["clock_list"] = clockList
        return Payload(payload, CommandType.GetClock)
    }

    // 喝水提醒
    override fun decodeTypeB3(data: ByteArray): Payload {
        // A query reply needs seven bytes: status, switch, start hour and minute, end hour and
        // minute, and interval. on_off is true only for 1.
        return if (data.size == 1) {
            Payload(mapOf("status" to data[0].toInt()), CommandType.SetDrinkWater)
        } else {
            Payload(
                mapOf(
                    "status" to data[0].toInt(),
                    "on_off" to (data[1] == 1.toByte()),
                    "start_hour" to data[2].toInt(),
                    "start_minute" to data[3].toInt(),
                    "end_hour" to data[4].toInt(),
                    "end_minute" to data[5].toInt(),
                    "interval" to data[6].toInt()
                ),
                CommandType.GetDrinkWater
            )
        }
    }

    // 久坐提醒
    override fun decodeTypeB2(data: ByteArray): Payload {
        // This uses the drink water layout: one byte is the set acknowledgement, and seven bytes
        // carry the stored settings.
        return if (data.size == 1) {
            Payload(mapOf("status" to data[0].toInt()), CommandType.SetLongSit)
        } else {
            Payload(
                mapOf(
                    "status" to data[0].toInt(),
                    "on_off" to (data[1] == 1.toByte()),
                    "start_hour" to data[2].toInt(),
                    "start_minute" to data[3].toInt(),
                    "end_hour" to data[4].toInt(),
                    "end_minute" to data[5].toInt(),
                    "interval" to data[6].toInt()
                ),
                CommandType.GetLongSit
            )
        }
    }

    // 用户信息
    override fun decodeType87(data: ByteArray): Payload {
        // A query reply needs seven bytes: status, sex, age, then height and weight as two-byte
        // values at 3..4 and 5..6.
        return if (data.size > 1) {
            val payload = mapOf(
                "status" to data[0].toInt(),
                "sex" to data[1].toInt(),
                "age" to data[2].toInt(),
                "height" to ByteCodec.CONVERTER.listToInt(data.slice(3..4)),
                "weight" to ByteCodec.CONVERTER.listToInt(data.slice(5..6))
            )
            Payload(payload, CommandType.GetUserInfo)
        } else {
            Payload(mapOf("status" to data[0].toInt()), CommandType.SetUserInfo)
        }
    }

    // 设置时间
    override fun decodeType88(data: ByteArray): Payload {
        // Only the status is read.
        return Payload(mapOf("status" to data[0].toInt()), CommandType.SetTime)
    }

    override fun decodeTypeB4(data: ByteArray): Payload {
        // Only the status of the message send is read.
        return Payload(mapOf("status" to data[0].toInt()), CommandType.SendMessage)
    }

    override fun decodeTypeF0(data: ByteArray): Payload {
        // A status-0 reply with more bytes is the stored switch state and needs seven bytes, with
        // the blood sugar switch at byte 7 optional. Any other reply, including a nonzero status,
        // is treated as the set acknowledgement.
        return if (data[0].toInt() == 0 && data.size > 1) {
            val payload = mapOf(
                "status" to data[0].toInt(),
                "gsensor" to (data[1] == 1.toByte()),
                "steps" to (data[2] == 1.toByte()),
                "heart_rate" to (data[3] == 1.toByte()),
                "blood_pressure" to (data[4] == 1.toByte()),
                "blood_oxygen" to (data[5] == 1.toByte()),
                "temp" to (data[6] == 1.toByte()),
                "blood_sugar" to (data.size > 7 && data[7] == 1.toByte())
            )
            Payload(payload, CommandType.GetRealTimeOpen)
        } else {
            Payload(mapOf("status" to data[0].toInt()), CommandType.SetRealTimeOpen)
        }
    }

    // 实时数据
    override fun decodeType11(data: ByteArray): Payload {
        var index = 0
        // Real-time data is a chain of segments, each a type byte followed by a fixed-size body.
        // Every key starts as null, so a type missing from the packet is reported as null.
        val payload = mutableMapOf<String, Any?>()
        payload["gsensor_list"] = null
        payload["steps"] = null
        payload["calore"] = null
        payload["distance"] = null
        payload["heart_rate"] = null
        payload["blood_pressure_ss"] = null
        payload["blood_pressure_fz"] = null
        payload["blood_oxygen"] = null
        payload["temp"] = null
        payload["blood_sugar"] = null
        // Segment sizes are: steps 9 (four-byte steps, two-byte calore, two-byte distance), heart
        // rate 2, blood pressure 3, blood oxygen 2, temperature 3 and blood sugar 2. The loop
        // stops once fewer than two bytes remain. For steps then heart rate in 11 bytes, index
        // goes 0, 9, 11 and then stops.
        do {
            val type = RealTimeDataType.fromByte(data[index])
            // A g-sensor segment takes the rest of the packet. Signed x, y and z pairs are read in
            // 6-byte records from offset 1, and index is pushed past the end to stop the loop.
            if (type == RealTimeDataType.Gsensor) {
                val gSensorList = mutableListOf<Map<String, Int>>()
                (1 until data.size - 5).step(6).forEach {
                    gSensorList.add(
                        mapOf(
                            "x" to ByteCodec.CONVERTER.listToSignedInt(data.slice(it..it + 1)),
                            "y" to ByteCodec.CONVERTER.listToSignedInt(data.slice((it + 2)..(it + 3))),
                            "z" to ByteCodec.CONVERTER.listToSignedInt(data.slice((it + 4)..(it + 5)))
                        )
                    )
                }
                payload["gsensor_list"] = gSensorList
                index += data.size
            } else if (type == RealTimeDataType.Steps) {
                payload["steps"] = ByteCodec.CONVERTER.listToInt(data.slice((index + 1)..(index + 4)))
                payload["calore"] = ByteCodec.CONVERTER.listToInt(data.slice((index + 5)..(index + 6)))
                payload["distance"] = ByteCodec.CONVERTER.listToInt(data.slice((index + 7)..(index + 8)))
                index += 9
            } else if (type == RealTimeDataType.HeartRate) {
                payload["heart_rate"] = (data[index + 1].toInt() and 0xFF) % 255
                index += 2
            } else if (type == RealTimeDataType.BloodPressure) {
                payload["blood_pressure_ss"] = (data[index + 1].toInt() and 0xFF) % 255
                payload["blood_pressure_fz"] = (data[index + 2].toInt() and 0xFF) % 255
                index += 3
            } else if (type == RealTimeDataType.BloodOxygen) {
                payload["blood_oxygen"] = (data[index + 1].toInt() and 0xFF) % 255
                index += 2
            } else if (type == RealTimeDataType.Temp) {
                // Each temperature byte is reduced modulo 255 before the pair is combined, as in
                // temperature history.
                payload["temp"] = ByteCodec.CONVERTER.listToInt(
                    data.slice((index + 1)..(index + 2)).map { (it.toUByte().toUInt() % 255u).toByte() }
                )
                index += 3
            } else if (type == RealTimeDataType.BloodSugar) {
                payload["blood_sugar"] = (data[index + 1].toInt() and 0xFF) % 255
                index += 2
            }
        } while (index < data.size - 1)
        return Payload(payload, CommandType.RealTimeData)
    }
}
