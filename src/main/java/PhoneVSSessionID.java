/*
 * Runs a challenge-response login against a node's HTTP server through the MIDP connection
 * framework. getChallenge fetches the challenge page and extracts the challenge text. getUserKey
 * hashes that challenge together with the SHA1 hex digest of the password. getSID sends challenge,
 * reply and user as query parameters to the login page and turns the answer into a five-element
 * array. Both requests go through getVSHttpResponse, which returns the body bytes or null, and no
 * state is kept between calls.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class PhoneVSSessionID {

	private final String SVSCHALLENGEPAGE = "/cgi-bin/slogin/script_challenge.py";

	private final String SVSLOGINPAGE = "/cgi-bin/slogin/script_login.py";

	private final int TOUTCON = 10000;

	/*
	 * getSID() return[0]: "ok", "Error: <mensaje>", "Error: con" (respuesta
	 * no parseable) o "error: unknown" (sin respuesta) return[1]: session id
	 * return[2]: usuario return[3]: numero de serie return[4]: version de
	 * software del nodo
	 */
	public String[] getSID(String vsip, String challenge,
			String challengereply, String usuario) {

		byte[] body = null;

		String respuesta[] = { null, null, null, null, null };

		// Default for the case where no body comes back: only slot 0 is set and slots 1 to 4 stay
		// null.
		respuesta[0] = "error: unknown";

		String urlstr = "http://" + vsip + SVSLOGINPAGE + "?" + "challenge="
				+ challenge + "&challenge_reply=" + challengereply + "&user="
				+ usuario;

		body = getVSHttpResponse(urlstr, TOUTCON);

		if (body != null) {
			// A non-null body is handed to parseSID, whose array replaces the default entirely.
			respuesta = this.parseSID(new String(body));
		}

		return respuesta;
	}

	public String getChallenge(String vsip) {

		String challenge = null;
		byte[] body = null;

		String urlstr = "http://" + vsip + SVSCHALLENGEPAGE;

		body = getVSHttpResponse(urlstr, TOUTCON);

		if (body != null) {
			challenge = new String(body);
		}

		if (challenge != null) {
			// 10 is the length of "Challenge:", so the challenge is all text after the label,
			// trimmed; e.g. "Challenge: abc\n" gives "abc". A body without the label gives null,
			// as does a failed request.
			int pos = challenge.indexOf("Challenge:");
			if (pos != -1) {
				challenge = challenge.substring(pos + 10).trim();
			} else {
				challenge = null;
			}
		}

		return challenge;
	}
	
	public String getUserKey(String password, String challenge){
		
		// The password digest is 40 lowercase hex characters, appended to the challenge before the
		// second hash, so the result is also 40 hex characters.
		return SHA1.encode(challenge + SHA1.encode(password));
	}

	private byte[] getVSHttpResponse(String url, int mstimeout) {
		HttpConnection c = null;
		InputStream s = null;
		byte[] body = null;

		try {
			// A non-HTTP URL makes the cast fail before c is assigned, and that failure is
			// rethrown as IllegalArgumentException.
			c = (HttpConnection) Connector.open(url, Connector.READ, true);

			// Getting the response code will open the connection,
			// send the request, and read the HTTP response headers.
			// The headers are stored until requested.
			int status = c.getResponseCode();

			// Any status other than 200 becomes an IOException that the catch below only logs.
			if (status != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP Response Code = " + status);
			} else {
				s = c.openInputStream();

				// Obtener el Content Type
				c.getType();

				int len = (int) c.getLength();

				// With a known length the body is read in chunks until len bytes arrive. At early
				// end of stream read returns -1, which lowers bytesread and ends the loop with
				// bytesread != len, so the partial body is discarded.
				if (len > 0) {
					body = new byte[len];
					int actual = 0;
					int bytesread = 0;
					while ((bytesread != len) && (actual != -1)) {
						actual = s.read(body, bytesread, len - bytesread);
						bytesread += actual;
					}
					// Si el stream termina antes de Content-Length, no hay respuesta completa
					if (bytesread != len) {
						body = null;
					}
				} else {
					// getLength gives -1 when the length is unknown; in that case, or for zero,
					// the body is read byte by byte until end of stream, so an empty reply gives
					// an empty, non-null array.
					int ch;
					ByteArrayOutputStream bytesrecv = new ByteArrayOutputStream(4096);
					while ((ch = s.read()) != -1) {
						bytesrecv.write(ch);
					}

					body = bytesrecv.toByteArray();
				}
			}
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("Not an HTTP URL");
		} catch (IOException ioe) {
			// Failures are logged and not rethrown, and whatever body holds at that point is
			// returned.
			System.err.println("Error en getVSHttpResponse: " + ioe);
		} finally {
			try {
				if (s != null) {
					s.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
				System.err.println("Error en getVSHttpResponse al cerrar: " + e);
			}
		}

		return body;

	}

	/**
	 * Expects newline-terminated lines in fixed order: Result, Id, Name, SN, Release. Each label
	 * is searched in the remaining text, but its value ends at that text's first newline. A label
	 * on a later line therefore puts init past end, substring throws, and the result becomes
	 * "Error: con".
	 */
	private String[] parseSID(String bodystring) {

		String result = null;

		String respuesta[] = { null, null, null, null, null };
		String aux = bodystring;
		int init = -1;
		int end = -1;

		// One shared exception is thrown for every missing label or newline. Both catches set slot
		// 0 to "Error: con", and fields parsed before the failure stay filled.
		Exception e = new Exception("Error parsing SID");

		try {

			// 1. Resultado de consulta SID
			init = bodystring.indexOf("Result:");
			end = bodystring.indexOf("\n");
			if ((init != -1) && (end != -1)) {
				// 7 skips "Result:"; e.g. "Result: Ok\nId: 42\nName: u\nSN: 9\nRelease: 2\n"
				// yields {"ok", "42", "u", "9", "2"}.
				result = bodystring.substring(init + 7, end).trim();
			} else {
				throw e;
			}
			if (result.equals("Ok")) {
				respuesta[0] = "ok";
			} else {
				// The message starts 16 characters past the label and runs to the end of the line,
				// with slots 1 to 4 left null. If the line is shorter than that, substring throws
				// and the result is "Error: con".
				respuesta[0] = "Error: "
						+ bodystring.substring(init + 16, end).trim();
				return respuesta;
			}
			aux = bodystring.substring(end + 1);

			/*
			 * 1a. Resultado Ok. Parsear Id (session id), Name (usuario), SN
			 * (numero de serie), Release (version de software)
			 */
			init = aux.indexOf("Id:");
			end = aux.indexOf("\n");
			if ((init != -1) && (end != -1)) {
				respuesta[1] = aux.substring(init + 3, end).trim();
			} else {
				throw e;
			}
			aux = aux.substring(end + 1);

			// 1a.2 Usuario

			init = aux.indexOf("Name:");
			end = aux.indexOf("\n");
			if ((init != -1) && (end != -1)) {
				respuesta[2] = aux.substring(init + 5, end).trim();
			} else {
				throw e;
			}
			aux = aux.substring(end + 1);

			// 1a.3 Serial Number

			init = aux.indexOf("SN:");
			end = aux.indexOf("\n");
			if ((init != -1) && (end != -1)) {
				respuesta[3] = aux.substring(init + 3, end).trim();
			} else {
				throw e;
			}
			aux = aux.substring(end + 1);

			// 1a.4 Release

			init = aux.indexOf("Release:");
			end = aux.indexOf("\n");
			if ((init != -1) && (end != -1)) {
				// 8 skips "Release:"; this last line also needs a terminating newline.
				respuesta[4] = aux.substring(init + 8, end).trim();
			} else {
				throw e;
			}

		} catch (IndexOutOfBoundsException iood) {
			System.err.println("Excepcion parseando datos de sesion: " + iood);
			respuesta[0] = "Error: con";
		} catch (Exception ioe) {
			System.err.println("Excepcion parseando datos de sesion: " + ioe);
			respuesta[0] = "Error: con";
		}

		return respuesta;

	}

}
