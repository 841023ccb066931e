/*
 * Command-line entry point that turns a text file into a PDF and, with -b64, into a Base64 file of
 * that PDF. main opens the log, then processArguments runs ParseCmdLine to fill the static option
 * fields, opens both streams and builds a TextToPdfConverter. main then converts and does the
 * optional Base64 step. The helpers report failure by setting nRet, which main passes to
 * System.exit, and by returning null. writer must exist before ParseCmdLine runs, because every
 * step logs through it.
 */
package com.qualadex.Text2PDF;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class MainClass {

	public static final String VERSION_STRING =
			"Conversor de ficheros de texto a PDF. Utilidad para Editran/FF en movilidad. Version 1.0. Copyright(c) 2018";

	public static enum DOC_TYPE {
		TXT
	}
	
	/**
	 * Set by -verbose, -h and -b64 respectively.
	 */
	static boolean vflag = false;
	static boolean bHorizontal = false;
	static boolean b64 = false;
	static String inPath = "";
	static String outPath = "";
	static String cabecera = "";
	static String tmpDir = "\\TMP.MV";
	/**
	 * Name of the subdirectory of the working directory where changeExtension puts derived output
	 * files.
	 */
	static String strDirMv = "TMP.MV";
	/**
	 * Relative path, so the log lands in the working directory and is overwritten on each run.
	 */
	static File ficheroLog = new File("Text2PDF.log");
	static PrintWriter writer;
	/**
	 * Exit codes: 0 success, 30 path invalid, not found or not a txt file, 34 a directory or file
	 * couldn't be created or written.
	 */
	static int OK = 0;
	static int FICHERO_NO_ENCONTRADO = 30;
	static int ERROR_CREANDO_DIRECTORIOS_O_FICHEROS = 34;
	/**
	 * Process exit code, one of the values above, passed to System.exit when main ends.
	 */
	static int nRet = OK;
	/**
	 * getInFileStream sets bIn, and getOutFileStream clears it and sets bOut, so together they
	 * show which stream was opened last. The catch in main uses them to word its message.
	 */
	static boolean bIn = false;
	static boolean bOut = false;

	public static void main(String[] args) {
		bOut = false;
		bIn = false;
		Converter converter = null;
		// Marcamos el fichero de log como escribible
		ficheroLog.setWritable(true);
		try {
			// println flushes, so the runs that end in ParseCmdLine keep their messages too
			writer = new PrintWriter(new FileOutputStream(ficheroLog), true);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// A discarding writer, so later println calls need no null checks when the log can't
			// be opened.
			writer = new PrintWriter(OutputStream.nullOutputStream());
		}
		try {
			converter = processArguments(args);
		} 
		catch (Exception e) {
			if (bIn)
			{
				writer.println(e.getMessage());
				System.out.println(e.getMessage());
			}
			else if (bOut)
			{
				writer.println(outPath + ": " + e.getMessage());
				System.out.println(outPath + ": " + e.getMessage());
			}
			else
			{
				writer.println("Los ficheros de entrada o salida no estan disponibles.");
				System.err.println("Los ficheros de entrada o salida no estan disponibles.");
			}
			writer.close();
			System.exit(nRet);
		}
		// converter is null when processArguments failed; nRet then already holds the exit code.
		if (converter != null) {
			try {
				writer.println("Convirtiendo de formato texto a formato PDF...");
				converter.convert();
				converter.closeStreamsWhenComplete = true;
				converter.finished();
				writer.println("Convertido");
				if (b64)
				{
					writer.println("Convirtiendo de PDF a Base 64...");
					// The path comes from inPath, not outPath, so it lands in TMP.MV with
					// ".base64" appended: "docs/a.txt" becomes "<cwd>/TMP.MV/a.txt.base64". A null
					// result from changeExtension makes new File throw inside getOutFileStream,
					// and the catch below turns that into exit code 34.
					String outPathB64 = changeExtension(inPath, "base64");
					OutputStream outStreamWr = getOutFileStream(outPathB64);
					if (outStreamWr == null) {
						nRet = ERROR_CREANDO_DIRECTORIOS_O_FICHEROS;
						writer.close();
						System.exit(nRet);
					}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Reads back the PDF the converter wrote at outPath and copies it through a
					// stamper into memory, so the encoded bytes are a complete PDF.
					PdfReader reader = new PdfReader(outPath);
					PdfStamper stamper = new PdfStamper(reader, baos);
				    stamper.close();
				    reader.close();
				    baos.close();
					String base64 = Base64.getEncoder().encodeToString(baos.toByteArray());
					// Base64 text is pure ASCII, so the default charset used by getBytes writes
					// the same bytes on any ASCII-compatible platform.
					outStreamWr.write(base64.getBytes());
					writer.println("Convertido.");
					outStreamWr.close();
					outStreamWr.flush();
					// Borramos el fichero PDF temporal
					File filePDF = new File(outPath);
					if (!filePDF.delete())
						writer.println("No se ha podido eliminar " + outPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure during conversion or the Base64 step ends the run with code 34.
				nRet = ERROR_CREANDO_DIRECTORIOS_O_FICHEROS;
			}
		}
		writer.close();
		System.exit(nRet);
	}

	/**
	 * Returns null when the input can't be opened (nRet 30), the extension isn't accepted (nRet 30,
	 * and the output isn't opened) or the output can't be opened (nRet 34).
	 * Exceptions are printed here and not rethrown.
	 */
	public static Converter processArguments(String[] args) throws Exception {
		Converter converter = null;
		try {
			// Parseamos los argumentos del programa
			ParseCmdLine(args);

			if (inPath.equals("")) {
				throw new IllegalArgumentException();
			}

			// Si no hay path de fichero de salida lo ponemos
			if (outPath.equals("")) {
				// Default output: "docs/a.txt" becomes "<cwd>/TMP.MV/a.txt.pdf". When the input
				// doesn't exist, changeExtension returns null and sets nRet to 30, and the input
				// open below then fails without a second message.
				outPath = changeExtension(inPath, "pdf");
			}
			// Lowercased so ".TXT" passes too. The later check has no dot, so any name ending in
			// those letters, such as "atxt", passes as well.
			String lowerCaseInPath = inPath.toLowerCase();

			// The input is opened before the extension check, so a missing file is reported as not
			// found whatever its extension. A wrongly named file's stream is closed in the else
			// branch.
			InputStream inStream = getInFileStream(inPath);
			if (inStream == null) {
				// changeExtension has already told of it when -o wasn't given
				if (nRet != FICHERO_NO_ENCONTRADO)
					System.err.println("No se ha encontrado " + inPath);
				nRet = FICHERO_NO_ENCONTRADO;
				return null;
			}

			if (lowerCaseInPath.endsWith("txt")) {
				OutputStream outStream = getOutFileStream(outPath);
				if (outStream == null) {
					nRet = ERROR_CREANDO_DIRECTORIOS_O_FICHEROS;
					return null;
				}
				// Verbose mode echoes the chosen options to both the console and the log.
				if (vflag)
				{
					if (!cabecera.isEmpty())
					{
						writer.println("Cabecera: " + cabecera);
						System.out.println("Cabecera: " + cabecera);
					}
					if (bHorizontal)
					{
						writer.println("Orientación: horizontal");
						System.out.println("Orientación: horizontal");
					}
					else if (!bHorizontal)
					{
						writer.println("Orientación: vertical");
						System.out.println("Orientación: vertical");
					}
					if (b64)
					{
						writer.println("Convertir PDF a Base 64");
						System.out.println("Convertir PDF a Base 64");
					}
					
				}
				converter = new TextToPdfConverter(inStream, outStream, bHorizontal, cabecera, vflag, true);
			} else {
				writer.println("Formato del fichero de entrada no permitido.");
				System.err.println("Formato del fichero de entrada no permitido.");
				inStream.close();
				nRet = FICHERO_NO_ENCONTRADO;
				converter = null;
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return converter;
	}
	  
	/**
	 * Options are read only while arguments start with "-". Values of -i, -o and -c take the
	 * following words, joined by single spaces, until a stop word, so paths and headers with
	 * spaces work unquoted. Stop words are the other options, -b64 included; -c doesn't stop at
	 * -c.
	 */
	public static void ParseCmdLine (String[] args)
	{
		int i = 0;
		int nParametros = args.length;
		boolean bMU = false;

		// Only leading words that start with "-" are read; scanning stops at the first word that
		// doesn't, and the rest are ignored.
		while (i < nParametros && args[i].startsWith("-")) {
			// The first word after -i, -o or -c is always taken as the value, even when it is an
			// option: "-i -h" sets inPath to "-h".
			String arg = args[i++];

			if (arg.equals("-verbose")) {
				System.out.println(VERSION_STRING);
				System.out.println("Modo verbose activado.");
				writer.println(VERSION_STRING);
				writer.println("Modo verbose activado.");
				vflag = true;
			} else if (arg.equals("-version") && args.length == 1) {
				System.out.println(VERSION_STRING);
				writer.println(VERSION_STRING);
				System.exit(OK);
			} else if (arg.equals("-i")) {
				if (i < nParametros)
				{
					inPath = args[i++];
					// El fichero de entrada puede tener espacios, por lo que vamos concadenando las distintas partes del nombre
					int m = i;
					// Example: "-i mis datos.txt -h" gives inPath "mis datos.txt" and leaves "-h"
					// for the next loop pass.
					while (m < args.length && !args[m].equals("-version") && !args[m].equals("-verbose") && !args[m].equals("-o") && !args[m].equals("-h") && !args[m].equals("-c") && !args[m].equals("-b64"))
					{
						inPath += " " + args[m];
						m++;
					}
					i = m;
				}
				else
				{
					System.err.println("-i requiere el path del fichero de entrada.");
					writer.println("-i requiere el path del fichero de entrada.");
					bMU = true;
				}
			} else if (arg.equals("-o")) {
				if ( i < nParametros )
				{
					outPath = args[i++];
					// El fichero de salida puede tener espacios, por lo que vamos concadenando las distintas partes del nombre
					int m = i;
					while (m < args.length && !args[m].equals("-version") && !args[m].equals("-verbose") && !args[m].equals("-i") && !args[m].equals("-h") && !args[m].equals("-c") && !args[m].equals("-b64"))
					{
						outPath += " " + args[m];
						m++;
					}
					i = m;
				}
				else
				{
					System.err.println("-o requiere el path del fichero de salida."
							+ " Si no se especifica este parametro, el fichero convertido queda en un subdirectorio llamado PDF bajo el directorio del fichero de entrada."
							+ " En este caso, ademas se sustituye la extension inicial por \".PDF\".");
					writer.println("-o requiere el path del fichero de salida."
							+ " Si no se especifica este parametro, el fichero convertido queda en un subdirectorio llamado PDF bajo el directorio del fichero de entrada."
							+ " En este caso, ademas se sustituye la extension inicial por \".PDF\".");
					bMU = true;
				}
			} else if (arg.equals("-c")) {
				if ( i < nParametros )
				{
					cabecera = args[i++];
					// La cabecera puede tener espacios, por lo que vamos concadenando las distintas partes del texto
					int m = i;
					while (m < args.length && !args[m].equals("-version") && !args[m].equals("-verbose") && !args[m].equals("-i") && !args[m].equals("-o") && !args[m].equals("-h") && !args[m].equals("-b64"))
					{
						cabecera += " " + args[m];
						m++;
					}
					i = m;
				}
				else
				{
					System.err.println("-c requiere el texto que se escribira en la cabecera del documento PDF.");
					writer.println("-c requiere el texto que se escribira en la cabecera del documento PDF.");
					bMU = true;
				}
			} else if (arg.equals("-h")) {
				bHorizontal = true;
			} else if (arg.equals("-b64")) {
				b64 = true;
			} else {
				System.out.println("Parametro \"" + arg + "\" desconocido.");
				writer.println("Parametro \"" + arg + "\" desconocido.");
				EscribeModoUso();
				// Unknown options print usage and end the process with exit code 0.
				System.exit(OK);
			}
		}

		// i is 0 when there are no arguments or the first one doesn't start with "-". bMU means an
		// option lacked its value. Both print usage and exit with 0.
		if ( i == 0 || bMU )
		{
			EscribeModoUso();
			System.exit(OK);
		}

		// Reference comparison. It is true while inPath is still the initial literal, meaning -i
		// never appeared; an empty value given to -i is caught by the equals check in
		// processArguments.
		if (inPath == "")
		{
			System.err.println("El parametro -i es obligatorio.");
			writer.println("El parametro -i es obligatorio.");
			EscribeModoUso();
			System.exit(OK);
		}

	}

	/**
	 * Prints only to the console, not to the log.
	 */
	public static void EscribeModoUso()
	{
		System.out.println(VERSION_STRING);
		System.out.println("Uso: Text2PDF [-version] | [[-verbose] [-i PathFicheroEntrada] [-o PathFicheroSalida] [-c TextoCabecera] [-h]]");
		System.out.println("-i requiere el path del fichero de entrada. Parametro obligatorio.");
		System.out.println("-o requiere el path del fichero de salida. Parametro opcional.\n   Si no se especifica este parametro, el fichero convertido queda en un subdirectorio llamado \"TMP.MV\" bajo el directorio\n   del fichero de entrada. En este caso el nombre sera el del fichero de entrada con la extension \".pdf\" sustituyendo\n   a la original.");
		System.out.println("-c requiere el texto que se escribira en la cabecera del documento PDF. Parametro opcional.");
		System.out.println("-h indica que se debe utilizar orientacion horizontal. Si no se especifica, la orientacion es vertical. Parametro opcional.");
		System.out.println("-b64 indica que el PDF obtenido se debe convertir a base 64. Parametro opcional.");
	}
	
 
	/**
	 * Builds a path in TMP.MV under the working directory whose name is the input file name with
	 * "." plus extension appended, not substituted. It returns null, with nRet set, when the path
	 * is malformed, the input doesn't exist or the directory can't be made.
	 */
	private static String changeExtension(String originalPath, String extension) {
		Path path = null;
		try
		{
			path = Paths.get(originalPath);
		}
		catch (InvalidPathException ipe)
		{
			System.err.println("El path " + originalPath + " no es válido.");
			nRet = FICHERO_NO_ENCONTRADO;
			return null;
		}
		if (!Files.exists(path))
		{
			System.err.println("No se ha encontrado " + originalPath);
			nRet = FICHERO_NO_ENCONTRADO;
			return null;
		}
		String strSlash = FileSystems.getDefault().getSeparator();
		// Comprobamos si el path del fichero de entrada tiene directorios
		if (originalPath.lastIndexOf("\\") > 0)
		{
			strSlash = "\\";
		}
		else if (originalPath.lastIndexOf("/") > 0)
		{
			strSlash = "/";
		}

		String strDir = "";
		// Si el path del fichero tiene directorios, cogemos el directorio actual
		if (originalPath.lastIndexOf(strSlash) > 0)
		{
			strDir = new File(".").getAbsolutePath();
			// getAbsolutePath of "." ends in the separator plus ".", so cutting at the last "."
			// keeps the trailing separator: "/home/u/." becomes "/home/u/".
			strDir = strDir.substring(0, strDir.lastIndexOf("."));
			strDirMv = "TMP.MV";
		}

		File directory = new File(strDir + strDirMv);
		
		// mkdir creates one level only, which is enough because its parent is the working
		// directory.
		if (!directory.exists())
			// Si el directorio no existe, lo creamos
			if (!directory.mkdir())
			{
				writer.println("No se ha podido crear: " + strDir + strDirMv);
				nRet = ERROR_CREANDO_DIRECTORIOS_O_FICHEROS;
				return null;
			}
		// Example: "C:\datos\a.txt" with "pdf" gives "<cwd>\TMP.MV\a.txt.pdf"; with no separator,
		// "a.txt" gives "TMP.MV" + platform separator + "a.txt.pdf".
		return strDir + strDirMv + strSlash + originalPath.substring(originalPath.lastIndexOf(strSlash) + 1) + "." + extension;
	}
	
	/**
	 * Returns null instead of throwing when the file can't be opened, logging the reason; callers
	 * treat null as not found.
	 */
	protected static InputStream getInFileStream(String inputFilePath)
			throws FileNotFoundException {
		bIn = true;
		File inFile = new File(inputFilePath);
		if (vflag) {
			System.out.println("Fichero de entrada: " + inFile.getAbsolutePath());
			writer.println("Fichero de entrada: " + inFile.getAbsolutePath());
		}
		FileInputStream iStream = null;
		try
		{
			iStream = new FileInputStream(inFile);
		}
		catch (FileNotFoundException fnfe)
		{
			writer.println(fnfe.getMessage());
		}
		return iStream;
	}

	protected static OutputStream getOutFileStream(String outputFilePath)
        throws IOException
    {
		bIn = false;
        bOut = true;
        File outFile = new File(outputFilePath);
        if (vflag) 
        {
        	// The default output name ends in ".pdf", so it gets the PDF message. A -o path
        	// without that ending gets the generic one.
        	if (outputFilePath.toLowerCase().endsWith(".pdf"))
        	{
        		String strMsg = null;
        		if (b64)
        		{
        			strMsg = "Fichero PDF (temporal, se borrará al finalizar): " + outFile.getAbsolutePath();
        		}
        		else
        		{
        			strMsg = "Fichero PDF: " + outFile.getAbsolutePath();
        		}
        		System.out.println(strMsg);
        		writer.println(strMsg);
        	}
        	else if (outputFilePath.toLowerCase().endsWith(".base64"))
        	{
        		System.out.println("Fichero PDF en Base 64: " + outFile.getAbsolutePath());
        		writer.println("Fichero PDF en Base 64: " + outFile.getAbsolutePath());
        	}
        	else
        	{
        		System.out.println("Fichero convertido: " + outFile.getAbsolutePath());
        		writer.println("Fichero convertido: " + outFile.getAbsolutePath());
        	}
        }
        try {
        	// getParentFile is null for a bare file name, which raises the NullPointerException
        	// caught below.
        	outFile.getParentFile().mkdirs();
        } catch ( NullPointerException npe ) {
        	// Se ignora: el fichero no tiene directorio padre
        }
        FileOutputStream oStream = null;
		try
		{
			// Returns null on failure after logging; callers map that to exit code 34.
			oStream = new FileOutputStream(outFile);
		}
		catch (FileNotFoundException fnfe)
		{
			writer.println(fnfe.getMessage());
		}
		return oStream;
	}

}
