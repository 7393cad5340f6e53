/*
 * Holds the parts of a contact card as nested value types for identity, organization, address,
 * telecommunication and URL, and renders each part as vCard-style property lines through its
 * getFormattedString. Most formatters pass free-text values through the shared escapeString, which
 * backslash-escapes commas and semicolons before components are joined with semicolons.
 * IdentificationType can also read FN and N lines back from a CRLF-separated string or from raw
 * bytes. The enums carry byte ids and are turned into lowercase TYPE tokens by private switch
 * methods in the formatters.
 */
package DraveVan.DataStructure.NDEF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VCard
    {
	/**
	 * Name fields start as empty strings and the birth date starts as null; only the formatted,
	 * family, given and additional names take part in formatting and parsing.
	 */
	public static class IdentificationType
		{
		private String _formattedName = "";
		private String _givenName = "";
		private String _additionalName = "";
		private String _familyName = "";
		private String _nickName = "";
		private String _honorificPrefix = "";
		private String _honorificSuffix = "";
		private Date _birthdate = null;
		
		
		public String getFormattedName()
			{
			return this._formattedName;
			}
		
		public void setFormattedName(final String value)
			{
			this._formattedName = value;
			}
		
		public String getGivenName()
			{
			return this._givenName;
			}
		
		public void setGivenName(final String value)
			{
			this._givenName = value;
			}
		
		public String getAdditionalName()
			{
			return this._additionalName;
			}
		
		public void setAdditionalName(final String value)
			{
			this._additionalName = value;
			}
		
		public String getFamilyName()
			{
			return this._familyName;
			}
		
		public void setFamilyName(final String value)
			{
			this._familyName = value;
			}
		
		public String getNickName()
			{
			return this._nickName;
			}
		
		public void setNickName(final String value)
			{
			this._nickName = value;
			}
		
		public String getHonorificPrefix()
			{
			return this._honorificPrefix;
			}
		
		public void setHonorificPrefix(final String value)
			{
			this._honorificPrefix = value;
			}
		
		public String getHonorificSuffix()
			{
			return this._honorificSuffix;
			}
		
		public void setHonorificSuffix(final String value)
			{
			this._honorificSuffix = value;
			}
		
		public Date getBirthDate()
			{
			return this._birthdate;
			}
		
		public void setBirthDate(final Date value)
			{
			this._birthdate = value;
			}
		
		/**
		 * FN is written only when the formatted name is not blank, and it is followed by CRLF. N
		 * is always written, with its three components left unescaped and no trailing line break.
		 * For example, family Lee, given Ann and additional empty give N:Lee;Ann; after any FN
		 * line.
		 */
		public String getFormattedString()
			{
			String formattedString = "";
			if (!this.getFormattedName().trim().isEmpty())
				{
				formattedString += "FN:" + VCard.escapeString(this.getFormattedName()) + "\r\n";
				}
			
			formattedString += "N:";
			formattedString += this.getFamilyName();
			formattedString += ";" + this.getGivenName();
			formattedString += ";" + this.getAdditionalName();
			return formattedString;
			}
		
		/**
		 * The bytes are decoded with the platform default charset by the String constructor before
		 * being parsed as text.
		 */
		public void loadData(final byte[] data)
			{
			this.loadData(new String(data));
			}
		
		public void loadData(final String dataAsString)
			{
			// Properties are split on CRLF only, so a lone LF stays inside a property until the
			// replaceAll below strips it.
			final String[] properties = dataAsString.split("\r\n");
			String tempString = "";
			
			for (final String property : properties)
				{
				if (!property.isEmpty())
					{
					tempString = property;
					tempString = tempString.trim();
					// Trimming and removing CR, LF and NUL characters leave only the property text
					// for the two-character key check below.
					tempString = tempString.replaceAll("[\n\r\0]", "");
					
					// The key is compared case-insensitively on its first two characters, and the
					// FN value is taken from the fourth character on, skipping the colon. For
					// example, FN:Ann Lee yields Ann Lee. Properties other than FN and N are
					// ignored.
					if (tempString.substring(0, 2).toLowerCase().equals("fn"))
						this.setFormattedName(tempString.substring(3));
					else if (tempString.substring(0, 2).toLowerCase().equals("n:"))
						{
						// N components come in the order family;given;additional.
						final String[] names = (tempString.substring(2) + ";;").split(";", -1);
						// Appending two semicolons and splitting with a negative limit keep empty
						// components, so at least three entries always exist. For example,
						// N:Lee;Ann becomes Lee;Ann;; and splits into Lee, Ann, empty and empty,
						// which leaves the additional name empty.
						this.setFamilyName(names[0]);
						this.setGivenName(names[1]);
						this.setAdditionalName(names[2]);
						}
					}
				}
			}
		}
	
	/**
	 * Title, role, agent and organization with its units. Strings start empty.
	 */
	public static class OrganizationalType
		{
		private String _title = "";
		private String _organizationName = "";
		private String _role = "";
		private String _agent = "";
		/**
		 * The unit list starts empty and is returned and replaced by reference, so callers that
		 * hold it see every later add.
		 */
		private List<String> _organizatinalUnit = new ArrayList<String>();
		
		public String getTitle()
			{
			return this._title;
			}
		
		public void setTitle(final String value)
			{
			this._title = value;
			}
		
		public String getOrganizationName()
			{
			return this._organizationName;
			}
		
		public void setOrganizationName(final String value)
			{
			this._organizationName = value;
			}
		
		public String getRole()
			{
			return this._role;
			}
		
		public void setRole(final String value)
			{
			this._role = value;
			}
		
		public String getAgent()
			{
			return this._agent;
			}
		
		public void setAgent(final String value)
			{
			this._agent = value;
			}
		
		public List<String> getOrganizatinalUnit()
			{
			return this._organizatinalUnit;
			}
		
		public void setOrganizatinalUnit(final List<String> value)
			{
			// The given list is stored as is; later calls to addOrganizationalUnit append to the
			// caller's own list.
			this._organizatinalUnit = value;
			}
		
		public void addOrganizationalUnit(final String unitName)
			{
			this._organizatinalUnit.add(unitName);
			}
		
		/**
		 * TITLE, ROLE and ORG are always emitted, even when empty, and are separated by CRLF. Each
		 * unit is escaped and appended as another semicolon component of ORG. For example,
		 * organization Shop with units Sales and North gives ORG:Shop;Sales;North. AGENT is added
		 * only when not blank, and its value is not escaped.
		 */
		public String getFormattedString()
			{
			String formattedString = "TITLE:" + VCard.escapeString(this.getTitle());
			
			formattedString += "\r\nROLE:" + VCard.escapeString(this.getRole());
			
			formattedString += "\r\nORG:" + VCard.escapeString(this.getOrganizationName());
			for (int counter = 0; counter < this.getOrganizatinalUnit().size(); counter++)
				{
				formattedString += ";" + VCard.escapeString(this.getOrganizatinalUnit().get(counter));
				}
			
			if (!this.getAgent().trim().isEmpty())
				{
				formattedString += "\r\nAGENT;VALUE=text:" + this.getAgent();
				}
			
			return formattedString;
			}
		}
	
	/**
	 * Address components start as empty strings and the two type lists start empty.
	 */
	public static class AddressingType
		{
		private String _poBoxNumber = "";
		private String _extendedAddress = "";
		private String _streetAddress = "";
		private String _locality = "";
		private String _region = "";
		private String _postalCode = "";
		private String _country = "";
		private String _label = "";
		/**
		 * Only this label type list feeds the TYPE parameter of LABEL in getFormattedString.
		 */
		private List<ADDRESS_TYPE> _labelType = new ArrayList<ADDRESS_TYPE>();
		private List<ADDRESS_TYPE> _addressType = new ArrayList<ADDRESS_TYPE>();
		
		public String getPoBoxNumber()
			{
			return this._poBoxNumber;
			}
		
		public void setPoBoxNumber(final String value)
			{
			this._poBoxNumber = value;
			}
		
		public String getExtendedAddress()
			{
			return this._extendedAddress;
			}
		
		public void setExtendedAddress(final String value)
			{
			this._extendedAddress = value;
			}
		
		public String getStreetAddress()
			{
			return this._streetAddress;
			}
		
		public void setStreetAddress(final String value)
			{
			this._streetAddress = value;
			}
		
		public String getLocality()
			{
			return this._locality;
			}
		
		public void setLocality(final String value)
			{
			this._locality = value;
			}
		
		public String getRegion()
			{
			return this._region;
			}
		
		public void setRegion(final String value)
			{
			this._region = value;
			}
		
		public String getPostalCode()
			{
			return this._postalCode;
			}
		
		public void setPostalCode(final String value)
			{
			this._postalCode = value;
			}
		
		public String getCountry()
			{
			return this._country;
			}
		
		public void setCountry(final String value)
			{
			this._country = value;
			}
		
		public String getLabel()
			{
			return this._label;
			}
		
		public void setLabel(final String value)
			{
			this._label = value;
			}
		
		public List<ADDRESS_TYPE> getLabelType()
			{
			return this._labelType;
			}
		
		public void setLabelType(final List<ADDRESS_TYPE> value)
			{
			this._labelType = value;
			}
		
		public List<ADDRESS_TYPE> getAddressType()
			{
			return this._addressType;
			}
		
		public void setAddressType(final List<ADDRESS_TYPE> value)
			{
			this._addressType = value;
			}
		
		public void addLabelType(final ADDRESS_TYPE addressType)
			{
			this._labelType.add(addressType);
			}
		
		public void addAddressType(final ADDRESS_TYPE addressType)
			{
			this._addressType.add(addressType);
			}
		
		/**
		 * ADR always carries seven semicolon-separated components in a fixed order: PO box,
		 * extended, street, locality, region, postal code and country. The PO box and postal code
		 * are not escaped, while the other five are.
		 */
		public String getFormattedString()
			{
			final String SEPARATOR = ";";
			String formattedString = "ADR:";
			
			formattedString += this.getPoBoxNumber();
			formattedString += SEPARATOR + VCard.escapeString(this.getExtendedAddress());
			formattedString += SEPARATOR + VCard.escapeString(this.getStreetAddress());
			formattedString += SEPARATOR + VCard.escapeString(this.getLocality());
			formattedString += SEPARATOR + VCard.escapeString(this.getRegion());
			formattedString += SEPARATOR + this.getPostalCode();
			formattedString += SEPARATOR + VCard.escapeString(this.getCountry());
			
			// LABEL is emitted only when the label is non-empty, checked without trimming, unlike
			// the blank checks in the other formatters. For example, label types HOME and POSTAL
			// give LABEL;TYPE=home,postal: followed by the escaped label.
			if (!this.getLabel().isEmpty())
				{
				formattedString += "\r\nLABEL";
				if (this.getLabelType().size() > 0)
					{
					formattedString += ";TYPE=";
					for (int counter = 0; counter < this.getLabelType().size(); counter++)
						{
						formattedString += this.getAddressTypeAsString(this.getLabelType().get(counter));
						if (counter + 1 < this.getLabelType().size())
							formattedString += ",";
						}
					}
				formattedString += ":" + VCard.escapeString(this.getLabel());
				}
			
			return formattedString;
			}
		
		/**
		 * Every current ADDRESS_TYPE constant has its own case, and the default yields home.
		 */
		private String getAddressTypeAsString(final ADDRESS_TYPE addressType)
			{
			switch (addressType)
				{
				case DOMESTIC:
					return "dom";
					
				case INTERNATIONAL:
					return "intl";
					
				case POSTAL:
					return "postal";
					
				case PARCEL:
					return "parcel";
					
				case HOME:
					return "home";
					
				case WORK:
					return "work";
					
				case PREFERRED:
					return "pref";
					
				default:
					return "home";
				}
			}
		}
	
	public static class TelecommunicationType
		{
		private String _telephoneNumber = "";
		private String _emailAddress = "";
		private String _mailerName = "";
		private List<TELEPHONE_NUMBER_TYPE> _telephoneNumberType = new ArrayList<TELEPHONE_NUMBER_TYPE>();
		private List<EMAIL_TYPE> _emailType = new ArrayList<VCard.EMAIL_TYPE>();
		
		public String getTelephoneNumber()
			{
			return this._telephoneNumber;
			}
		
		public void setTelephoneNumber(final String value)
			{
			this._telephoneNumber = value;
			}
		
		public String getEmailAddress()
			{
			return this._emailAddress;
			}
		
		public void setEmailAddress(final String value)
			{
			this._emailAddress = value;
			}
		
		public String getMailerName()
			{
			return this._mailerName;
			}
		
		public void setMailerName(final String value)
			{
			this._mailerName = value;
			}
		
		public List<TELEPHONE_NUMBER_TYPE> getTelephoneNumberType()
			{
			return this._telephoneNumberType;
			}
		
		public void setTelephoneNumberType(final List<TELEPHONE_NUMBER_TYPE> value)
			{
			this._telephoneNumberType = value;
			}
		
		public List<EMAIL_TYPE> getEmailType()
			{
			return this._emailType;
			}
		
		public void setEmailType(final List<EMAIL_TYPE> value)
			{
			this._emailType = value;
			}
		
		/**
		 * The contains check keeps the list free of duplicates, but setTelephoneNumberType stores
		 * any list directly without this check.
		 */
		public void addTelephoneNumberType(final TELEPHONE_NUMBER_TYPE telephoneNumberType)
			{
			if (this._telephoneNumberType.contains(telephoneNumberType))
				{
				return;
				}
			this._telephoneNumberType.add(telephoneNumberType);
			}
		
		public void addEmailType(final EMAIL_TYPE emailType)
			{
			if (this._emailType.contains(emailType))
				{
				return;
				}
			this._emailType.add(emailType);
			}
		
		/**
		 * Seeding VOICE and INTERNET means a new instance writes TYPE=voice and TYPE=internet even
		 * if no type is ever added. Because the add methods skip values already present, adding
		 * VOICE again changes nothing, while adding WORK gives TEL;TYPE=voice,work.
		 */
		public TelecommunicationType()
			{
			this._telephoneNumberType.add(TELEPHONE_NUMBER_TYPE.VOICE);
			this._emailType.add(EMAIL_TYPE.INTERNET);
			}
		
		/**
		 * TEL is written only for a non-blank number and EMAIL only for a non-blank address, while
		 * MAILER is written whenever the mailer name is non-empty. The EMAIL and MAILER lines
		 * begin with a bare LF, so output that has no TEL line starts with a line break. The
		 * number, address and mailer name are not escaped.
		 */
		public String getFormattedString()
			{
			String formattedString = "";
			if (!this.getTelephoneNumber().trim().isEmpty())
				{
				formattedString += "TEL;";
				formattedString += "TYPE=";
				for (int counter = 0; counter < this.getTelephoneNumberType().size(); counter++)
					{
					formattedString += this.getTelphoneNumberTypeAsString(this.getTelephoneNumberType().get(counter));
					if (counter + 1 < this.getTelephoneNumberType().size())
						formattedString += ",";
					}
				formattedString += ":";
				formattedString += this.getTelephoneNumber();
				}
			if (!this.getEmailAddress().trim().isEmpty())
				{
				formattedString += "\nEMAIL;";
				formattedString += "TYPE=";
				for (int counter = 0; counter < this.getEmailType().size(); counter++)
					{
					formattedString += this.getEmailTypeAsString(this.getEmailType().get(counter));
					if (counter + 1 < this.getEmailType().size())
						formattedString += ",";
					}
				formattedString += ":";
				formattedString += this.getEmailAddress();
				}
			if (!this.getMailerName().isEmpty())
				formattedString += "\nMAILER:" + this.getMailerName();
			
			return formattedString;
			}
		
		/**
		 * Each of the fourteen constants maps to its own lowercase token, and the default yields
		 * voice.
		 */
		private String getTelphoneNumberTypeAsString(final TELEPHONE_NUMBER_TYPE telphoneNumberType)
			{
			switch (telphoneNumberType)
				{
				case HOME:
					return "home";
					
				case MSG:
					return "msg";
					
				case WORK:
					return "work";
					
				case PREFERRED:
					return "pref";
					
				case VOICE:
					return "voice";
					
				case FAX:
					return "fax";
					
				case CELL:
					return "cell";
					
				case VIDEO:
					return "video";
					
				case PAGER:
					return "pager";
					
				case BBS:
					return "bbs";
					
				case MODEM:
					return "modem";
					
				case CAR:
					return "car";
					
				case ISDN:
					return "isdn";
					
				case PCS:
					return "pcs";
					
				default:
					return "voice";
				}
			}
		
		/**
		 * INTERNET, x400 and PREFERRED map to internet, x400 and pref, and the default yields
		 * internet.
		 */
		private String getEmailTypeAsString(final EMAIL_TYPE emailType)
			{
			switch (emailType)
				{
				case INTERNET:
					return "internet";
					
				case x400:
					return "x400";
					
				case PREFERRED:
					return "pref";
					
				default:
					return "internet";
				}
			}
		}
	
	public static class ExplanatoryType
		{
		/**
		 * The URL has no initial value, so it stays null until set, and string concatenation then
		 * renders it as URL:null.
		 */
		private String _url;
		
		public String getUrl()
			{
			return this._url;
			}
		
		public void setUrl(final String value)
			{
			this._url = value;
			}
		
		public String getFormattedString()
			{
			return "URL:" + this.getUrl();
			}
		}
	
	/**
	 * Ids run from 1 to 14 in declaration order.
	 */
	public static enum TELEPHONE_NUMBER_TYPE
		{HOME((byte) 1), MSG((byte) 2), WORK((byte) 3), PREFERRED((byte) 4), VOICE((byte) 5), FAX((byte) 6), CELL((byte) 7), VIDEO((byte) 8), PAGER(
			(byte) 9), BBS((byte) 10), MODEM((byte) 11), CAR((byte) 12), ISDN((byte) 13), PCS((byte) 14);
		private byte _id;
		
		TELEPHONE_NUMBER_TYPE(final byte id)
			{
			this._id = id;
			}
		
		public int getTelephoneNumberType()
			{
			return this._id;
			}
		
		/**
		 * The first constant whose id equals the byte is returned, and any unmatched byte falls
		 * back to HOME. For example, 7 gives CELL, while 0 or 15 gives HOME.
		 */
		public static TELEPHONE_NUMBER_TYPE getKeyNameTelephoneNumberType(final byte telephoneNumberTypeByte)
			{
			for (final TELEPHONE_NUMBER_TYPE telephoneNumberType : TELEPHONE_NUMBER_TYPE.values())
				{
				if (telephoneNumberType._id == telephoneNumberTypeByte)
					return telephoneNumberType;
				}
			return HOME;
			}
		}
	
	/**
	 * Ids are 1, 2 and 4, and no lookup from a byte is provided here.
	 */
	public static enum EMAIL_TYPE
		{INTERNET((byte) 1), x400((byte) 2), PREFERRED((byte) 4);
		private byte _id;
		
		EMAIL_TYPE(final byte id)
			{
			this._id = id;
			}
		
		public int getEmailType()
			{
			return this._id;
			}
		}
	
	public static enum ADDRESS_TYPE
		{
		/**
		 * Ids are successive powers of two from 1 to 64, all within the positive byte range.
		 */
		DOMESTIC((byte) 1), INTERNATIONAL((byte) 2), POSTAL((byte) 4), PARCEL((byte) 8), HOME((byte) 16), WORK((byte) 32), PREFERRED((byte) 64);
		private byte _id;
		
		ADDRESS_TYPE(final byte id)
			{
			this._id = id;
			}
		
		public int getAddressType()
			{
			return this._id;
			}
		
		/**
		 * Only an exact id matches, so a combined value such as 3, which is DOMESTIC plus
		 * INTERNATIONAL, finds no constant and falls back to HOME, as does any other unmatched
		 * byte.
		 */
		public static ADDRESS_TYPE getKeyNameAddressType(final byte addressTypeByte)
			{
			for (final ADDRESS_TYPE addressType : ADDRESS_TYPE.values())
				{
				if (addressType._id == addressTypeByte)
					return addressType;
				}
			return HOME;
			}
		}
	
	/**
	 * Commas are escaped first and semicolons second, which suits the comma and semicolon
	 * separators used in the formatters above.
	 */
	public static String escapeString(final String text)
		{
		return VCard.escapeString(text, new char[]
			{
			',', ';'
			});
		}
	
	/**
	 * Each listed character is handled in its own full pass over the text, in array order. An
	 * empty or null character array returns the text unchanged. Backslashes already in the text
	 * are not escaped. For example, a,b;c becomes a\,b;c after the comma pass and a\,b\;c after
	 * the semicolon pass.
	 */
	public static String escapeString(final String text, final char[] characters)
		{
		String parsedString = "";
		String tempString = "";
		
		if (text == "")
			{
			return text;
			}
		
		if (characters == null || characters.length < 1)
			{
			return text;
			}
		
		parsedString = text;
		
		for (int character = 0; character < characters.length; character++)
			{
			tempString = parsedString;
			int index = 0;
			while (index < tempString.length())
				{
				if (tempString.charAt(index) == characters[character])
					{
					// The backslash goes in front of the match, which shifts the matched character
					// one place to the right.
					tempString = new StringBuilder(tempString).insert(index, "\\").toString();
					
					// Stepping by two moves past both the inserted backslash and the matched
					// character, so the same occurrence is not escaped again.
					index += 2;
					
					continue;
					}
				
				index++;
				}
			
			parsedString = tempString;
			}
		
		return parsedString;
		}
    }
