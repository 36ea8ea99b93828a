package com.belritia.diagnostics.encode

import com.belritia.diagnostics.data._
import com.belritia.oanode.common.HostPort
import com.belritia.oanode.gateway.GatewayConnectionDetails
import com.belritia.openaccess.dataset.{DataSet, DataSetItem}
import com.belritia.openaccess.xpath._

trait Encoder {
	def encode[T](data: T) : T
}

class TransparentEncoder extends Encoder {
	def encode[T](data: T) = data
}

object TransparentEncoder {
	def apply() = new TransparentEncoder
}

class ObfuscatingEncoder(
		salt: String,
		default: Encoder
	) extends Encoder {

	/**
	 * The match yields Any, so the cast restores T; each case returns a value of the type it
	 * matched.
	 */
	def encode[T](data: T) = (
		data match {
			case hp: HostPort =>
				(new HostPortObfuscator)
					.obfuscate(hp, salt)

			case cd: GatewayConnectionDetails =>
				(new ConnectionAddrObfuscator)
					.obfuscate(cd, salt)

			case xpath: XPath =>
				(new XPathObfuscator)
					.obfuscate(xpath, salt)

			case item: DataSetItem =>
				(new DataSetItemObfuscator)
					.obfuscate(item, salt)

			case ds: DataSet =>
				(new DataSetObfuscator)
					.obfuscate(ds, salt)

			// Only the id changes: it is parsed as an XPath, its steps are hashed, and it is
			// rendered back to a string.
			case stats: DataViewStatistics =>
				stats.copy(
					id = (new XPathObfuscator)
						.obfuscate(
							XPathParser.parse(stats.id),
							salt
						).toString
				)

			// The one-argument apply makes this fallback a TransparentEncoder, so unmatched values
			// pass through unchanged.
			case _ =>
				default.encode(data)

		}
	).asInstanceOf[T]
}

object ObfuscatingEncoder {
	def apply(salt: String) =
		new ObfuscatingEncoder(
			salt,
			TransparentEncoder()
		)

	def apply(salt: String, default: Encoder) = new ObfuscatingEncoder(salt, default)
}
