package squareup.spe

import java.io.ByteArrayOutputStream

/** A FeliCa card as the reader's secure element describes it: its brand and its IDm. */
data class FelicaCard(val brand: FelicaBrand, val idm: String) {
  enum class FelicaBrand(val value: Int) {
    UNKNOWN(0),
    FELICA_TRANSPORTATION(1),
    FELICA_ID(2),
    FELICA_QP(3),
  }

  /** The protobuf encoding: field 1 the brand (varint), field 2 the IDm (string). */
  fun encode(): ByteArray {
    val out = ByteArrayOutputStream()
    fun varint(value: Int) {
      var v = value
      while (v and 0x7f.inv() != 0) {
        out.write((v and 0x7f) or 0x80)
        v = v ushr 7
      }
      out.write(v)
    }
    varint(1 shl 3)
    varint(brand.value)
    val idmBytes = idm.toByteArray(Charsets.UTF_8)
    varint((2 shl 3) or 2)
    varint(idmBytes.size)
    out.write(idmBytes)
    return out.toByteArray()
  }
}
