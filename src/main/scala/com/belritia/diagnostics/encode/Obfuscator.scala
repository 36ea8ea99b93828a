package com.belritia.diagnostics.encode

import java.security.MessageDigest
import scala.collection.JavaConverters._
import org.apache.ws.commons.util.Base64
import com.belritia.oanode.common.HostPort
import com.belritia.oanode.gateway.GatewayConnectionDetails
import com.belritia.openaccess.dataset.{DataSet, DataSetBuilder, DataSetItem, DataSetItemBuilder}
import com.belritia.openaccess.xpath._

private[encode] trait Obfuscator[T] {
	def obfuscate(t: T, salt: String): T
}

/**
 * The salt is prepended to the string, and getBytes uses the platform default charset, so
 * non-ASCII names may hash differently on hosts with other defaults.
 */
private[encode] object Obfuscator {
	// Salted SHA-512 hash, Base64 encoded
	def obfuscate(str: String, salt: String): String = Base64.encode(
		MessageDigest.getInstance("SHA-512")
			.digest((salt + str).getBytes))
}

private[encode] class HostPortObfuscator extends Obfuscator[HostPort] {
	override def obfuscate(hostPort: HostPort, salt: String) = {
		// Only the host is hashed; the port is copied as is.
		hostPort.copy(host = Obfuscator.obfuscate(hostPort.host, salt))
	}
}

private[encode] class ConnectionAddrObfuscator extends Obfuscator[GatewayConnectionDetails] {
	override def obfuscate(connAddr: GatewayConnectionDetails, salt: String) = {
		val obfPrimary = (new HostPortObfuscator)
			.obfuscate(connAddr.primary, salt)

		// Only the primary address is replaced; every other field keeps its value.
		connAddr.copy(primary = obfPrimary)
	}
}

private[encode] class XPathObfuscator extends Obfuscator[XPath] {
	override def obfuscate(xpath: XPath, salt: String): XPath = {
		val builder = XPathBuilder.xpath()
		// A missing step returns null, which Option turns into a skipped call, so only present
		// steps are rebuilt, each with a hashed name. For example, a path with just gateway and
		// probe comes back with those two hashed. Steps other than these five are not copied.
		Option(xpath.step("gateway")).map(step =>
			builder.gateway(Obfuscator.obfuscate(step.name, salt)))
		Option(xpath.step("probe")).map(step =>
			builder.probe(Obfuscator.obfuscate(step.name, salt)))
		Option(xpath.step("managedEntity")).map(step =>
			builder.entity(Obfuscator.obfuscate(step.name, salt)))
		// Both the sampler's name and its type are hashed.
		Option(xpath.step("sampler")).map(step =>
			builder.sampler(
				Obfuscator.obfuscate(step.name, salt),
				Obfuscator.obfuscate(step.`type`, salt)))
		Option(xpath.step("dataview")).map(step =>
			builder.view(Obfuscator.obfuscate(step.name, salt)))

		return builder.build
	}
}

private[encode] class DataSetItemObfuscator extends Obfuscator[DataSetItem] {
	override def obfuscate(dataSetItem: DataSetItem, salt: String) = {
		// Only the sensitive properties are kept, in hashed form
		val tuples = dataSetItem.getProperties.asScala.flatMap {
			case (key, value) =>
				key match {
					// For example, properties hostName=a and port=1 become just hostName=hash(a).
					case "hostName" | "databaseHostName" | "secondaryHostName" | "databaseUserName" =>
						Some((key -> Obfuscator.obfuscate(value, salt)))

					case _ => None

				}
		}

		// The builder starts from a copy of the item, then overwrites the name, path and
		// properties; the path must parse as an XPath.
		DataSetItemBuilder.builder().item(dataSetItem)
			.name(Obfuscator.obfuscate(dataSetItem.getName, salt))
			.path((new XPathObfuscator)
				.obfuscate(XPathParser.parse(dataSetItem.getPath), salt).toString)
			.properties(tuples.toMap.asJava)
			.build
	}
}

private[encode] class DataSetObfuscator extends Obfuscator[DataSet] {
	override def obfuscate(dataSet: DataSet, salt: String) = {
		val itemObfuscator = new DataSetItemObfuscator
		// A fresh builder gets only the hashed items, in their original order.
		DataSetBuilder.builder.items(
			dataSet.getItems.asScala
				.map(itemObfuscator.obfuscate(_, salt)).asJava
		).build
	}
}
