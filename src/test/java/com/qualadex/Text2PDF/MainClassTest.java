/*
 * Tests the command-line converter end to end. Each test writes a 200-line text file into a fresh
 * temporary directory and launches MainClass there as a separate java process with the given
 * arguments. It then checks the exit code, the console output, the Text2PDF.log file and the PDF
 * or Base64 file produced. readPdf opens the PDF with the com.lowagie reader and checks the text
 * of every page.
 */
package com.qualadex.Text2PDF;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MainClass in a child JVM, since it ends with System.exit, inside a temporary working
 * directory that holds a text file of several pages.
 */
class MainClassTest {
	/**
	 * JUnit makes a new directory for each test, so TMP.MV and the log start out absent.
	 */
	@TempDir
	Path dir;
	/**
	 * run sets this from the child's exit status, and each test reads it after its run.
	 */
	int exitCode;

	@BeforeEach
	void writeInput() throws Exception {
		StringBuilder text = new StringBuilder();
		// Two hundred lines are enough to spread over more than one page, which readPdf asserts.
		for (int i = 1; i <= 200; i++)
			text.append("Linea ").append(i).append(" del texto de prueba\n");
		Files.writeString(dir.resolve("datos.txt"), text);
	}

	String run(String... args) throws Exception {
		// The child uses the test JVM's own java binary and classpath, so MainClass and the PDF
		// library resolve the same way.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), MainClass.class.getName()));
		command.addAll(List.of(args));
		// The working directory is the temp dir, so relative paths such as datos.txt and the
		// default TMP.MV land there; stderr is merged into the captured output.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
		return output;
	}

	String log() throws Exception {
		// Latin-1 maps every byte to a character, so reading the log cannot fail on its encoding.
		return Files.readString(dir.resolve("Text2PDF.log"), StandardCharsets.ISO_8859_1);
	}

	/** Checks that every page holds the header and its own number. */
	static PdfReader readPdf(byte[] pdf, String header) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		assertTrue(reader.getNumberOfPages() > 1);
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			// The trimmed page text must end with the header, an optional space and the page
			// number, e.g. "Informe de prueba 2" on page 2.
			String text = extractor.getTextFromPage(page);
			// The header and the number share the top line, and are drawn after the body text
			assertTrue(text.trim().matches("(?s).*" + header + " ?" + page), text);
		}
		assertTrue(extractor.getTextFromPage(1).contains("Linea 1 del texto de prueba"));
		return reader;
	}

	@Test
	void convertsToPortraitPdfWithHeaderAndPageNumbers() throws Exception {
		run("-i", "datos.txt", "-c", "Informe", "de", "prueba");
		assertEquals(0, exitCode);
		// Without -o, the output goes to TMP.MV/ plus the input name plus ".pdf".
		PdfReader reader = readPdf(Files.readAllBytes(dir.resolve("TMP.MV/datos.txt.pdf")), "Informe de prueba");
		assertTrue(reader.getPageSizeWithRotation(1).getHeight() > reader.getPageSizeWithRotation(1).getWidth());
	}

	@Test
	void writesLandscapeToTheGivenOutputPath() throws Exception {
		// The words after -o up to the next flag are joined with spaces into one path, "salida
		// x/doc final.pdf"; option order does not matter.
		run("-h", "-o", "salida", "x/doc", "final.pdf", "-c", "Informe", "-i", "datos.txt");
		assertEquals(0, exitCode);
		PdfReader reader = readPdf(Files.readAllBytes(dir.resolve("salida x/doc final.pdf")), "Informe");
		assertTrue(reader.getPageSizeWithRotation(1).getWidth() > reader.getPageSizeWithRotation(1).getHeight());
	}

	@Test
	void base64TakesThePlaceOfThePdf() throws Exception {
		run("-c", "Cabecera", "-i", "datos.txt", "-b64");
		assertEquals(0, exitCode);
		readPdf(Base64.getDecoder().decode(Files.readString(dir.resolve("TMP.MV/datos.txt.base64"))), "Cabecera");
		// With -b64 only the .base64 file is left; no .pdf remains.
		assertFalse(new File(dir.toFile(), "TMP.MV/datos.txt.pdf").exists());
	}

	@Test
	void versionIsPrintedAndLogged() throws Exception {
		assertTrue(run("-version").contains(MainClass.VERSION_STRING));
		assertEquals(0, exitCode);
		assertTrue(log().contains(MainClass.VERSION_STRING));
	}

	@Test
	void usageIsShownForNoOrWrongArguments() throws Exception {
		String output = "";
		// The cases are: no arguments, -i with no value, -o with no value, -c with no value, and
		// an unknown flag. Each shows usage and exits with 0.
		for (String[] args : new String[][] { {}, { "-i" }, { "-i", "datos.txt", "-o" }, { "-c" }, { "-x" } }) {
			output = run(args);
			assertTrue(output.contains("Uso: Text2PDF"), output);
			assertEquals(0, exitCode);
		}
		// The last run was -x
		assertTrue(output.contains("Parametro \"-x\" desconocido."));
		assertTrue(log().contains("Parametro \"-x\" desconocido."));
	}

	@Test
	void verboseTellsEveryChoiceAndTheLogKeepsIt() throws Exception {
		String output = run("-verbose", "-i", "datos.txt", "-c", "Mi", "cabecera", "-h", "-b64");
		assertEquals(0, exitCode);
		String log = log();
		// Each expected text must appear both on the console and in the log.
		for (String line : new String[] { MainClass.VERSION_STRING, "Modo verbose activado.",
				"Fichero de entrada: " + dir.toRealPath().resolve("datos.txt"), "TMP.MV/datos.txt.pdf",
				"Fichero PDF en Base 64: ", "Cabecera: Mi cabecera", "n: horizontal", "Convertir PDF a Base 64" }) {
			assertTrue(output.contains(line), line + " in " + output);
			assertTrue(log.contains(line), line);
		}
		assertTrue(log.contains("Convertido."));
	}

	@Test
	void errorsGiveTheirExitCodesAndConvertNothing() throws Exception {
		// The two words after -i join into the one missing name "no existe.txt", giving exit 30.
		assertTrue(run("-i", "no", "existe.txt").contains("No se ha encontrado no existe.txt"));
		assertEquals(30, exitCode);
		assertTrue(run("-i", "noexiste.txt", "-o", "salida.pdf").contains("No se ha encontrado noexiste.txt"));
		assertEquals(30, exitCode);
		// The input file is used as a directory, so the PDF cannot be created and the exit code is
		// 34.
		run("-i", "datos.txt", "-o", "datos.txt/salida.pdf");
		assertEquals(34, exitCode);
		// A full disk: the PDF can't be written
		run("-i", "datos.txt", "-o", "/dev/full");
		assertEquals(34, exitCode);
		Files.copy(dir.resolve("datos.txt"), dir.resolve("datos.csv"));
		// A .csv input is refused with exit 30, and no PDF is written.
		assertTrue(run("-i", "datos.csv").contains("Formato del fichero de entrada no permitido."));
		assertEquals(30, exitCode);
		assertFalse(new File(dir.toFile(), "TMP.MV/datos.csv.pdf").exists());
	}
}
