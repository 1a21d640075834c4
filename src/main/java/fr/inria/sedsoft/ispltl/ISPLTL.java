/*
 * Joins the command-line words into one property, parses it, and writes one observer block per
 * formula node plus a score observer to observer.txt. Nodes are ranked by subtree height, sorted,
 * then renumbered so the highest-ranked node gets id 0, whose output the score observer reads.
 */
package fr.inria.sedsoft.ispltl;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class ISPLTL {

	/**
	 * Main function to generate the observer file
	 */

	public static void main(String[] args) {
		if (args.length > 0) {
			String str = args[0];
			for (int i = 1; i < args.length; i++) {
				str+= " " +  args[i];				
			}
			System.out.println(str);
			ISPLTL translator = new ISPLTL();
			translator.createAutomataFile("observer.txt", str);
		} else {
			System.out.println("-- no input supplied");
		}
	}
	

	// translate given property into observers
	private static String translate(String input) {
		StringBuilder output = new StringBuilder();
		Parser p = new Parser(new ByteSource(input.getBytes()));
		p.parse();
		// With any parse error nothing is appended, so an empty file is written.
		if (p.errors.count == 0) {
			System.out.println("++ no parse errors");
			for (ObserverNode node : p.nodes) {
				ObserverNode.rank(node);
			}
			ObserverNode[] nodes = p.nodes.toArray(new ObserverNode[0]);
			Arrays.sort(nodes);
			// Sorting is ascending by rank, so the last node gets id 0; initNames must rerun
			// because every name is derived from id.
			for (int i = 0; i < nodes.length; i++) {
				nodes[i].id = nodes.length - i - 1;
				nodes[i].initNames();
			}
			
			// Line breaks are collapsed so the whole property fits on one comment line.
			output.append("// " + input.replaceAll("(\r\n|\n)++", " ") + "\r\n\r\n");
			for (int i = 0; i < nodes.length; i++) {
				output.append(nodes[i] + "\r\n\r\n");
			}
			output.append("observer score\t// score function placeholder\r\n");
			output.append("score : [0..1];\r\n");
			output.append("[] true -> (score' = obs0_output ? 1 : 0);\r\n");
			output.append("endobserver\r\n");
		}
		return output.toString();
	}

	
	// create output file
	public void createAutomataFile(String filename, String input) {
		FileWriter writer;
		try {
			writer = new FileWriter(filename);
			writer.write(translate(input));
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
