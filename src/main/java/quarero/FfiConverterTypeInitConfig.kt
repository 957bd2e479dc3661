/*
 * Converts an InitConfig to and from a byte buffer. Six required strings come first: the app id,
 * the backend base URL and four provider names. Then come five optional strings: user token,
 * device id, platform, SDK version and app version. Each field goes through the string or
 * optional-string converter. read feeds the results to the constructor by position, so all three
 * methods must keep one order.
 */
package quarero

import java.nio.ByteBuffer

object FfiConverterTypeInitConfig: FfiConverterRustBuffer<InitConfig> {
    override fun read(buf: ByteBuffer): InitConfig {
        return InitConfig(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The total size is the sum of the eleven field sizes. It must count exactly the fields that
     * write emits, or the buffer will be sized wrong.
     */
    override fun allocationSize(value: InitConfig) = (
            FfiConverterString.allocationSize(value.`appId`) +
            FfiConverterString.allocationSize(value.`backendBaseUrl`) +
            FfiConverterString.allocationSize(value.`rtcProvider`) +
            FfiConverterString.allocationSize(value.`imProvider`) +
            FfiConverterString.allocationSize(value.`liveProvider`) +
            FfiConverterString.allocationSize(value.`whiteboardProvider`) +
            FfiConverterOptionalString.allocationSize(value.`userToken`) +
            FfiConverterOptionalString.allocationSize(value.`deviceId`) +
            FfiConverterOptionalString.allocationSize(value.`platform`) +
            FfiConverterOptionalString.allocationSize(value.`sdkVersion`) +
            FfiConverterOptionalString.allocationSize(value.`appVersion`)
    )

    override fun write(value: InitConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.`appId`, buf)
        FfiConverterString.write(value.`backendBaseUrl`, buf)
        FfiConverterString.write(value.`rtcProvider`, buf)
        FfiConverterString.write(value.`imProvider`, buf)
        FfiConverterString.write(value.`liveProvider`, buf)
        FfiConverterString.write(value.`whiteboardProvider`, buf)
        // The optional fields follow all the required ones. A required string that is skipped or
        // misread therefore misplaces every optional value after it.
        FfiConverterOptionalString.write(value.`userToken`, buf)
        FfiConverterOptionalString.write(value.`deviceId`, buf)
        FfiConverterOptionalString.write(value.`platform`, buf)
        FfiConverterOptionalString.write(value.`sdkVersion`, buf)
        FfiConverterOptionalString.write(value.`appVersion`, buf)
    }
}
