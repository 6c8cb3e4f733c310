package org.melnolin.sn.protocol.message.parser;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringExpansionHandler
{
	/** First character of a variable name. */
	private static final String CHAR = "[a-zA-Z._#~@]";
	/** Following characters of a variable name, including digits and straight quote. */
	private static final String CHAR_DIG = "[a-zA-Z0-9_\\./'\\#~@]";
	/** Following characters of a variable name, also allowing brackets. */
	private static final String CHAR_FULL = "[a-zA-Z0-9_\\./'\\#~@\\[\\]]";

	/**
	 * Passed to String.split, so it is read as a regex.
	 */
	private static final String DELIMITER = "@";

	/** Excludes curly right bracket. */
	private static final String EXPRESSION_FULL = "[^\\|\\}]";
	/** Excludes special chars used in functions descriptions in units of start and end brackets */
	private static final String UNIT_FULL = "[^\\|\\}\\[\\]]";
	/**
	 * Optional trailing unit such as [mW]; every expanded item gets a copy of it.
	 */
	private static final String UNIT = "(\\[(" + UNIT_FULL + ")+\\])?";

	/**
	 * Requires at least one '@' in the value list, so a single value is never treated as a pseudo
	 * vector.
	 */
	private static final Pattern vectorPattern = Pattern.compile( "\\{(:|#)(" + CHAR + ")(" + CHAR_FULL + ")*\\}=\\{((" + EXPRESSION_FULL + ")+" + DELIMITER + ")+(" + EXPRESSION_FULL + ")+\\}" + UNIT );
	private static final Pattern expandVectorPattern = Pattern.compile( "\\{(:|#)(" + CHAR + ")(" + CHAR_DIG + ")*\\[[0-9]+(:[0-9]+)?\\]\\}=\\{(" + EXPRESSION_FULL + ")+\\}" + UNIT );
	private static final Pattern vectorReferencePattern = Pattern.compile( "(" + CHAR + ")(" + CHAR_DIG + ")*\\[((:)?[0-9]+((:([0-9])?)+)?)?\\]" );


	public byte[] processDescription( final byte[] bytes) throws ParseException
	{
		// Mutates the caller's array in place. It must run before decoding so 0x11 becomes '#',
		// which the patterns accept as a name character and a prefix.
		replaceCharacters( bytes );
		// Pseudo vectors must be split first, because a form like {:symbolics[3]}={1@two@three}
		// also matches expandVectorPattern and would otherwise be repeated as a single expression.
		// ISO-8859-1 maps each byte to one char and back, so bytes above 0x7F pass unchanged.
		final String code = handlePseudoVectors( new String( bytes, StandardCharsets.ISO_8859_1 ) );
		return handleVectorExpansion( code ).getBytes( StandardCharsets.ISO_8859_1 );
	}

	private void replaceCharacters(final byte[] bytes)
	{
		// replace control character 0x11 with '#'
		for( int i = 0; i < bytes.length; i++ )
			if( bytes[i] == 0x11)
				bytes[i] = '#';
	}

	/**
	 * The starting pattern to handle is for instance:<br/>
	 * e.g.<br/>
	 * <ul>
	 * <li>{#flags[3]}={0@1@1}[binary]</li>
	 * <li>{:symbolics}={1@two@three}</li>
	 * <li>{:symbolics[3]}={1@two@three}</li>
	 * <li>{:db_unit[3]}={1@.1543567@.25}[mW]</li>
	 * </ul>
	 * @return the code where any pseudo vectors have been broken down into single vector items
	 */
	private String handlePseudoVectors(String code) throws ParseException
	{
		boolean modified = true;
		// Rescans from the start after each rewrite. Generated items contain no '@', so they never
		// match again and the loop ends.
		while( modified )
		{
			modified = false;
			Matcher matcher = vectorPattern.matcher( code );
			if( matcher.find() )
			{
				modified = true;

				String item = matcher.group();
				int splitInx = item.indexOf( '=' );

				String unit = null;
				// Only a unit can end in ']', since the value list ends in '}'. UNIT_FULL excludes
				// brackets, so lastIndexOf finds the unit's opening bracket.
				if( item.endsWith( "]" ) )
				{
					final int unitInx = item.lastIndexOf( '[' );
					unit = item.substring( unitInx );
					item = item.substring( 0, unitInx );
				}

				// Keeps the ':' or '#' prefix, e.g. "{:symbolics[3]}" gives ":symbolics[3]".
				String param = item.substring( 1, splitInx - 1 );
				String values = item.substring( splitInx + 2, item.length() - 1 );

				final String[] valuesArr = values.split( DELIMITER );
				if( param.contains( "[" ) && param.endsWith( "]" ) )
				{
					final int arrInx = param.indexOf( '[' );
					final String arrSizeStr = param.substring( arrInx + 1, param.length() - 1 );
					final int arrSize;
					try
					{
						arrSize = Integer.parseInt( arrSizeStr );
					}
					catch( final NumberFormatException nfe )
					{
						throw new ParseException( "Unable to calculate vector size in " + matcher.group(), arrInx + 1 );
					}
					// The declared size must equal the value count. [3] with 1@two@three passes
					// and yields {:symbolics0}={1}{:symbolics1}={two}{:symbolics2}={three}.
					if( arrSize != valuesArr.length )
						throw new ParseException( "Vector size does not match declared size " + matcher.group(), arrInx + 1 );

					param = param.substring( 0, arrInx );
				}

				final String sep = indexSeparator( param );
				final StringBuilder itemBld = new StringBuilder();
				for( int i = 0; i < valuesArr.length; i++ )
				{
					itemBld.append("{").append(param).append( sep ).append( i ).append( "}={" ).append( valuesArr[i].trim() ).append( "}" )
							.append( unit != null ? unit : "" );
				}

				code = code.replace( matcher.group(), itemBld.toString() );
			}
		}

		return code;
	}

	/**
	 * The starting pattern to handle is for instance:<br/>
	 * e.g.<br/>
	 * <ul>
	 * <li>{:D_bit_led[12]}={%/S_led_byte[]}</li>
	 * <li>{:D_bit_led[0:3]}={%/S_led_byte[]}[t]</li>
	 * <li>{:sum[7]}={S_int0[]+S_int1[1:]}</li>
	 * <li>{#sum_ems[6]}={S_int0[]+S_flags[0]}[t]</li>
	 * </ul>
	 * @return the code where any vector expressions have been broken down into single item expressions
	 */
	private String handleVectorExpansion( String code ) throws ParseException
	{
		boolean modified = true;

		while( modified )
		{
			modified = false;
			final Matcher matcher = expandVectorPattern.matcher( code );
			if( matcher.find() )
			{
				modified = true;

				String item = matcher.group();
				int splitInx = item.indexOf( '=' );

				String unit = null;
				if( item.endsWith( "]" ) )
				{
					final int unitInx = item.lastIndexOf( '[' );
					unit = item.substring( unitInx );
					item = item.substring( 0, unitInx );
				}

				final String param = item.substring( 1, splitInx - 1 );
				final String expArrStr = item.substring( splitInx + 2, item.length() - 1 );

				final int arrInx = param.indexOf( '[' );
				final String arrRngStr = param.substring( arrInx + 1, param.length() - 1 );

				final int rngInx = arrRngStr.indexOf( ':' );
				final int startInx;
				final int endInx;
				// "0:3" gives indices 0..3 inclusive; "12" alone gives 0..11.
				if( rngInx > 0 )
				{
					final String startInxStr= arrRngStr.substring( 0, rngInx );
					final String endInxStr = arrRngStr.substring( rngInx + 1, arrRngStr.length() );
					try
					{
						startInx = Integer.parseInt( startInxStr );
						endInx = Integer.parseInt( endInxStr );
					}
					catch( final NumberFormatException nfe )
					{
						throw new ParseException( "Unable to calculate vector size in " + matcher.group(), arrInx + 1 );
					}
				}
				else
				{
					final String endInxStr = arrRngStr.substring( 0, arrRngStr.length() );
					try
					{
						startInx = 0;
						endInx = Integer.parseInt( endInxStr ) - 1;
					}
					catch( final NumberFormatException nfe )
					{
						throw new ParseException( "Unable to calculate vector size in " + matcher.group(), arrInx + 1 );
					}
				}

				if( startInx > endInx )
					throw new ParseException( "Invalid vector range " + matcher.group() + " " + startInx + ":" + endInx, arrInx + 1 );

				final String peParam = param.substring( 0, arrInx );
				final String sep = indexSeparator( peParam );

				final StringBuilder itemBld = new StringBuilder();
				final List<VectorReference> references = parseVectorReferences( expArrStr );
				int expInx = 0;
				for( int i = startInx; i <= endInx; i++, expInx++ )
				{
					// The absolute index i is passed as expInx, and the zero-based position as
					// globalInx. For {:sum[7]}={S_int0[]+S_int1[1:]} at i=2 this gives
					// S_int0_2+S_int1_3.
					final String subExp = processExpressionReferences( expArrStr.trim(), references, i, expInx );
					itemBld.append("{").append( peParam ).append( sep ).append( i ).append( "}={" ).append( subExp ).append( "}" )
							.append( unit != null ? unit : "" );
				}

				code = code.replace( matcher.group(), itemBld.toString() );
			}
		}

		return code;
	}

	/**
	 * Substitutes the vector references in an expression with indexed parameter names.
	 * @param expArrStr expression to process
	 * @param references parameter indexes referenced in current expression
	 * @param expInx current vector index
	 * @param globalInx position of the expression within the expansion
	 * @return expression where parameter indexes have been substituted.
	 */
	private String processExpressionReferences( String expArrStr, List<VectorReference> references, int expInx, int globalInx  )
	{
		// Without references, the same expression is repeated for every index.
		if( references.isEmpty() )
			return expArrStr;

		for (final VectorReference vectorReference : references)
		{
			int redInx;
			// "[]" (both -1) takes the current index, "[2]" is fixed at 2, and "[1:]" (end -1) is
			// offset from the position.
			if( vectorReference.startInx == vectorReference.endInx )
			{
				if( vectorReference.startInx >= 0 )
					redInx = vectorReference.startInx;
				else
					redInx = expInx;
			}
			else if( vectorReference.endInx < 0 )
				redInx = vectorReference.startInx + globalInx;
			else
				redInx = globalInx;

			// indexed name of current parameter
			final String param = vectorReference.parameter;
			final String substParam = param + redInx;

			// replace parameter index
			expArrStr = expArrStr.replace( vectorReference.rawEntry, substParam );
		}
		return expArrStr;
	}

	/**
	 * Finds all vector references such as S_int[], S_int[2] or S_int[1:] in an expression.
	 * @param expArrStr expression to parse
	 * @return find indexes referenced in current expression
	 */
	private List<VectorReference> parseVectorReferences( String expArrStr ) throws ParseException
	{
		final List<VectorReference> references = new ArrayList<>();

		final Matcher idxMatcher = vectorReferencePattern.matcher( expArrStr );
		while( idxMatcher.find() )
		{
			final String idxEntry = idxMatcher.group();
			final VectorReference reference = parseVectorReference( idxEntry );

			references.add( reference );
		}
		return references;
	}

	private VectorReference parseVectorReference( String rawEntry ) throws ParseException
	{
		final int parNamInx = rawEntry.indexOf( '[' );
		final String param = rawEntry.substring( 0, parNamInx );
		// The same separator as the generated names, so references line up with them.
		final String ixEx = param + indexSeparator( param );

		final String rngEntry = rawEntry.substring( parNamInx + 1, rawEntry.length() - 1 );

		// -1 marks an absent bound; empty brackets leave both at -1.
		int startInx = -1;
		int endInx = -1;
		if( !rngEntry.isEmpty() )
		{
			final int separatorInx = rngEntry.indexOf(':');
			if( separatorInx < 0 )
			{
				final String startInxStr = rngEntry.substring( 0, rngEntry.length() );
				try
				{
					startInx = Integer.parseInt( startInxStr );
					endInx = startInx;
				}
				catch( final NumberFormatException nfe )
				{
					throw new ParseException( "Unable to calculate vector size in " + rawEntry, parNamInx + 1 );
				}
			}
			else
			{
				final String startInxStr = rngEntry.substring( 0, separatorInx );
				final String endInxStr = rngEntry.substring( separatorInx + 1, rngEntry.length() );
				// Only the open-ended "n:" range is accepted; ":n" and "n:m" are rejected.
				if( startInxStr.isEmpty() || !endInxStr.isEmpty() )
					throw new ParseException( "Invalid vector range " + rawEntry + " -1:-1", parNamInx + 1 );

				try
				{
					startInx = Integer.parseInt( startInxStr );
				}
				catch( final NumberFormatException nfe )
				{
					throw new ParseException( "Unable to calculate vector size in " + rawEntry, parNamInx + 1 );
				}
			}
		}
		return new VectorReference( rawEntry, ixEx, startInx, endInx );
	}

	/**
	 * '_' keeps a trailing digit apart from the index: S_int0 at index 1 becomes S_int0_1, not
	 * S_int01. Every item name and reference takes its separator from here.
	 */
	private static String indexSeparator( String name )
	{
		return Character.isDigit( name.charAt( name.length() -1 ) ) ? "_" : "";
	}

	/**
	 * Holds a vector reference found in an expression.
	 */
	private final class VectorReference
	{
		public final String rawEntry;
		/**
		 * Already carries the '_' suffix when the name ends in a digit.
		 */
		public final String parameter;
		public final int startInx;
		public final int endInx;

		VectorReference( String rawEntry, String parameter, int startInx, int endInx )
		{
			this.rawEntry = rawEntry;
			this.parameter = parameter;
			this.startInx = startInx;
			this.endInx = endInx;
		}
	}
}
