/*
 * Stand-in for the old android.syncml.pim vCard parser (com.google.vcard.syncml.pim.vcard), used
 * by VCard_IO to import .vcf files: a real parser for vCard 2.1 and 3.0 (4.0 text is read the
 * 3.0 way).
 * - One VNode per BEGIN:VCARD ... END:VCARD, several cards per text, nested cards allowed; other
 *   BEGIN/END blocks are matched but not reported.
 * - Line ends CRLF, LF or CR. Folded lines (starting with a space or tab) are joined: in 3.0 the
 *   first white space character is dropped, in 2.1 it is kept, as each version specifies.
 * - Group prefixes ("item1.") are dropped; names are upper-cased. See PropertyNode for the fields.
 * - ENCODING=QUOTED-PRINTABLE (or bare QUOTED-PRINTABLE in 2.1): soft line breaks joined, bytes
 *   decoded with the property's CHARSET, else the charset given to parse.
 * - ENCODING=BASE64 / B: continuation lines are indented ones or, in the 2.1 way, bare Base64
 *   lines up to a blank line. Binary properties keep the Base64 text; text properties are decoded
 *   with their CHARSET.
 * - Escapes: "\;" "\," "\:" "\\" in every version, "\n"/"\N" as a line break in 3.0.
 * parse returns false when the text holds no vCard; it throws VCardException when the text is
 * broken (a line without ':', a property outside a card, an END that closes nothing or the wrong
 * block, a card left open, an unknown VERSION, bad Base64 in a text property).
 */
package com.google.vcard.syncml.pim.vcard;

import com.google.vcard.syncml.pim.PropertyNode;
import com.google.vcard.syncml.pim.VDataBuilder;
import com.google.vcard.syncml.pim.VNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VCardParser
{
	private static final Set<String> BINARY_PROPERTIES = new HashSet<String>(Arrays.asList("PHOTO", "LOGO", "KEY", "SOUND"));
	private static final Set<String> ENCODINGS = new HashSet<String>(Arrays.asList("QUOTED-PRINTABLE", "BASE64", "B", "7BIT", "8BIT"));
	private static final Set<String> VALUE_TYPES = new HashSet<String>(Arrays.asList("INLINE", "URL", "CONTENT-ID", "CID"));

	public VCardParser()
	{
	}

	/**
	 * Parses data into builder.vNodeList. True when at least one vCard was read.
	 */
	public boolean parse(String data, String charset, VDataBuilder builder) throws VCardException, IOException
	{
		if (data == null)
		{
			return false;
		}
		String defaultCharsetName = (charset == null) ? "UTF-8" : charset;
		if (!Charset.isSupported(defaultCharsetName))
		{
			throw new UnsupportedEncodingException(defaultCharsetName);
		}
		Charset defaultCharset = Charset.forName(defaultCharsetName);

		if (data.startsWith("\uFEFF"))
		{
			data = data.substring(1);
		}
		String[] lines = data.split("\r\n|\r|\n", -1);
		Deque<String> openTypes = new ArrayDeque<String>();
		Deque<VNode> openNodes = new ArrayDeque<VNode>();
		Deque<boolean[]> openVersions = new ArrayDeque<boolean[]>(); // {isVersion30}
		boolean found = false;

		int i = 0;
		while (i < lines.length)
		{
			int lineNumber = i + 1;
			String line = lines[i++];
			if (line.trim().isEmpty())
			{
				continue;
			}
			// A folded name or parameter part: join until the ':' shows up.
			int colon = indexOutsideQuotes(line, ':');
			while (colon < 0 && i < lines.length && isContinuation(lines[i]))
			{
				line += lines[i++].substring(1);
				colon = indexOutsideQuotes(line, ':');
			}
			if (colon < 0)
			{
				throw new VCardException("Line " + lineNumber + ": no ':' in \"" + line + "\"");
			}
			List<String> headerParts = splitOutsideQuotes(line.substring(0, colon).trim(), ';');
			String value = line.substring(colon + 1);
			String name = headerParts.get(0).trim().toUpperCase(Locale.ROOT);
			int dot = name.lastIndexOf('.');
			if (dot >= 0)
			{
				name = name.substring(dot + 1);
			}
			if (name.isEmpty())
			{
				throw new VCardException("Line " + lineNumber + ": property without a name");
			}

			if ("BEGIN".equals(name))
			{
				String type = value.trim().toUpperCase(Locale.ROOT);
				VNode node = new VNode();
				openTypes.push(type);
				openNodes.push(node);
				openVersions.push(new boolean[] { false });
				if ("VCARD".equals(type))
				{
					builder.vNodeList.add(node);
					found = true;
				}
				continue;
			}
			if ("END".equals(name))
			{
				String type = value.trim().toUpperCase(Locale.ROOT);
				if (openTypes.isEmpty() || !openTypes.peek().equals(type))
				{
					throw new VCardException("Line " + lineNumber + ": END:" + type + " closes no BEGIN:" + type);
				}
				openTypes.pop();
				openNodes.pop();
				openVersions.pop();
				continue;
			}
			if (openNodes.isEmpty())
			{
				throw new VCardException("Line " + lineNumber + ": " + name + " outside BEGIN:VCARD");
			}

			PropertyNode prop = new PropertyNode();
			prop.propName = name;
			String encoding = null;
			String charsetName = null;
			for (int p = 1; p < headerParts.size(); p++)
			{
				String param = headerParts.get(p).trim();
				if (param.isEmpty())
				{
					continue;
				}
				int eq = param.indexOf('=');
				if (eq < 0)
				{
					// vCard 2.1 lets a parameter be its bare value.
					String upper = param.toUpperCase(Locale.ROOT);
					if (ENCODINGS.contains(upper))
					{
						encoding = upper;
					}
					else if (!VALUE_TYPES.contains(upper))
					{
						prop.paramMap_TYPE.add(param);
					}
					continue;
				}
				String key = param.substring(0, eq).trim().toUpperCase(Locale.ROOT);
				String paramValue = param.substring(eq + 1).trim();
				if ("TYPE".equals(key))
				{
					for (String type : splitOutsideQuotes(paramValue, ','))
					{
						type = unquote(type.trim());
						if (!type.isEmpty())
						{
							prop.paramMap_TYPE.add(type);
						}
					}
				}
				else if ("ENCODING".equals(key))
				{
					encoding = unquote(paramValue).toUpperCase(Locale.ROOT);
				}
				else if ("CHARSET".equals(key))
				{
					charsetName = unquote(paramValue);
				}
			}

			boolean[] version = openVersions.peek();
			if ("VERSION".equals(name))
			{
				String v = value.trim();
				if ("2.1".equals(v))
				{
					version[0] = false;
				}
				else if ("3.0".equals(v) || "4.0".equals(v))
				{
					version[0] = true;
				}
				else
				{
					throw new VCardException("Line " + lineNumber + ": unsupported vCard version " + v);
				}
			}
			boolean v30 = version[0];
			Charset propCharset = defaultCharset;
			if (charsetName != null && !charsetName.isEmpty())
			{
				try
				{
					propCharset = Charset.forName(charsetName);
				}
				catch (IllegalArgumentException e)
				{
					propCharset = defaultCharset;
				}
			}

			if ("QUOTED-PRINTABLE".equals(encoding))
			{
				StringBuilder raw = new StringBuilder(value);
				while (raw.length() > 0 && raw.charAt(raw.length() - 1) == '=' && i < lines.length)
				{
					raw.setLength(raw.length() - 1);
					raw.append(lines[i++]);
				}
				setText(prop, decodeQuotedPrintable(raw.toString(), propCharset), v30);
			}
			else if ("BASE64".equals(encoding) || "B".equals(encoding))
			{
				StringBuilder raw = new StringBuilder(value);
				while (i < lines.length && (isContinuation(lines[i]) || isBase64Line(lines[i])))
				{
					raw.append(lines[i++]);
				}
				String base64 = raw.toString().replaceAll("\\s", "");
				if (BINARY_PROPERTIES.contains(name))
				{
					prop.propValue = base64;
					prop.propValue_vector.add(base64);
				}
				else
				{
					try
					{
						setText(prop, new String(java.util.Base64.getDecoder().decode(base64), propCharset), v30);
					}
					catch (IllegalArgumentException e)
					{
						throw new VCardException("Line " + lineNumber + ": bad BASE64 in " + name);
					}
				}
			}
			else
			{
				StringBuilder raw = new StringBuilder(value);
				while (i < lines.length && isContinuation(lines[i]))
				{
					raw.append(v30 ? lines[i].substring(1) : lines[i]);
					i++;
				}
				setText(prop, raw.toString(), v30);
			}
			openNodes.peek().propList.add(prop);
		}

		if (!openTypes.isEmpty())
		{
			throw new VCardException("Missing END:" + openTypes.peek());
		}
		return found;
	}

	/** Splits on unescaped ';', unescapes each part and joins the parts again. */
	private static void setText(PropertyNode prop, String text, boolean v30)
	{
		StringBuilder part = new StringBuilder();
		for (int k = 0; k < text.length(); k++)
		{
			char c = text.charAt(k);
			if (c == '\\' && k + 1 < text.length())
			{
				char next = text.charAt(++k);
				if (next == ';' || next == ',' || next == ':' || next == '\\')
				{
					part.append(next);
				}
				else if (v30 && (next == 'n' || next == 'N'))
				{
					part.append('\n');
				}
				else
				{
					part.append(c).append(next);
				}
			}
			else if (c == ';')
			{
				prop.propValue_vector.add(part.toString());
				part.setLength(0);
			}
			else
			{
				part.append(c);
			}
		}
		prop.propValue_vector.add(part.toString());
		StringBuilder joined = new StringBuilder(prop.propValue_vector.get(0));
		for (int k = 1; k < prop.propValue_vector.size(); k++)
		{
			joined.append(';').append(prop.propValue_vector.get(k));
		}
		prop.propValue = joined.toString();
	}

	private static String decodeQuotedPrintable(String text, Charset charset)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int k = 0;
		while (k < text.length())
		{
			char c = text.charAt(k);
			if (c == '=' && k + 2 < text.length() && Character.digit(text.charAt(k + 1), 16) >= 0
					&& Character.digit(text.charAt(k + 2), 16) >= 0)
			{
				bytes.write(Character.digit(text.charAt(k + 1), 16) * 16 + Character.digit(text.charAt(k + 2), 16));
				k += 3;
			}
			else
			{
				int cp = text.codePointAt(k);
				byte[] b = new String(Character.toChars(cp)).getBytes(charset);
				bytes.write(b, 0, b.length);
				k += Character.charCount(cp);
			}
		}
		return new String(bytes.toByteArray(), charset);
	}

	private static boolean isContinuation(String line)
	{
		return line.length() > 1 && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && !line.trim().isEmpty();
	}

	private static boolean isBase64Line(String line)
	{
		return !line.isEmpty() && line.matches("[A-Za-z0-9+/=]+");
	}

	private static int indexOutsideQuotes(String s, char target)
	{
		boolean quoted = false;
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			if (c == '"')
			{
				quoted = !quoted;
			}
			else if (c == target && !quoted)
			{
				return k;
			}
		}
		return -1;
	}

	private static List<String> splitOutsideQuotes(String s, char separator)
	{
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int next;
		while ((next = indexOutsideQuotes(s.substring(start), separator)) >= 0)
		{
			parts.add(s.substring(start, start + next));
			start += next + 1;
		}
		parts.add(s.substring(start));
		return parts;
	}

	private static String unquote(String s)
	{
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
		{
			return s.substring(1, s.length() - 1);
		}
		return s;
	}
}
