/*
 * Decodes one sensor frame, held as a Byte array, into temperature and humidity readings, then
 * derives the heat ratings through HeatStress. classifyFrame screens each raw value, and
 * decodeReading and decodeByte turn its negative codes into 224, 225, 254 or -999, which
 * HeatStress and TemperatureDisplay recognise. Fields start at -999, so anything a frame lacks
 * reads as missing.
 */
package app.database;

import java.util.Arrays;
import java.util.Date;

public class SensorData {
		public float maxHumidity = -999;
		public float minHumidity = -999;
		public float humidity = -999;
		public float maxTemp = -999;
		public float minTemp = -999;
		public float temperature = -999;
		public float altTemp = -999;
		public float altMinTemp = -999;
		public float altMaxTemp = -999;

		public HeatStress.ComfortLevel comfort = HeatStress.ComfortLevel.COMFORTABLE;
		public HeatStress.HeatRiskLevel riskLevel = HeatStress.HeatRiskLevel.LOW_RISK;
		public HeatStress.HumidityRisk humidityRisk = HeatStress.HumidityRisk.LOW_RISK;
		public HeatStress.HeatIllnessRisk illnessRisk = HeatStress.HeatIllnessRisk.LOW_RISK;
		public double heatIndex = -999.0;

		public Date timestamp;
		public Byte rawBytes[];

		public int flags;
		public boolean alertFlag;
		public int mode;

		public int rssi = -50;
		public boolean flagBit;

		public int sensorCode;

		public int initialized;

		/**
		 * Frames under 16 bytes are not parsed, and their ratings come from the -999 defaults.
		 * Mode 1 fills the main temperature fields and any other mode fills the alt fields.
		 * Humidity and ratings are set only for mode 1 frames of exactly 19 bytes.
		 */
		public SensorData(Byte [] bytes)
		{
			this.timestamp = new Date();
			this.rawBytes = bytes;

			if(bytes.length< 16)
			{
				computeHeatIndex();
			}
			else
			{
				this.flags = (bytes[8].byteValue() & 0xff);
				this.alertFlag = flags != 0;

				int h = bytes[9].byteValue();
				// For example, byte 0x1B gives mode 1, flagBit true and sensorCode 3.
				this.mode = ((h & (0xf0))>>4);
				this.flagBit = ((h & (0x08)) > 0);
				this.sensorCode = (h & (0x07));

				switch(this.sensorCode)
				{
				case 4:
				case 3:
				case 7:
				case 1:
					break;
				default:
					this.sensorCode = -1;
				}

				// Each reading is a byte pair, low byte first, at offsets 10, 12 and 14.
				float v1 = decodeReading(Arrays.copyOfRange(bytes, 10, 12));
				float v2 = decodeReading(Arrays.copyOfRange(bytes, 12, 14));
				float v3 = decodeReading(Arrays.copyOfRange(bytes, 14, 16));

				if(this.mode == 0x01)
				{
					this.temperature = v1;
					this.minTemp = v2;
					this.maxTemp = v3;

					if(bytes.length == 19)
					{
						this.humidity = decodeByte(bytes[16]);
						this.minHumidity = decodeByte(bytes[17]);
						this.maxHumidity = decodeByte(bytes[18]);
						computeHeatIndex();
					}
				}
				else
				{
					this.altTemp = v1;
					this.altMinTemp = v2;
					this.altMaxTemp = v3;
				}
			}

			this.initialized = 1;
		}
		
		/**
		 * Must run again whenever temperature or humidity changes, since the five rating fields
		 * are not updated otherwise.
		 */
		public final void computeHeatIndex()
		{
			heatIndex = HeatStress.heatIndex(this.temperature, this.humidity);
			comfort = HeatStress.comfortLevel(this.temperature, this.humidity);
			humidityRisk = HeatStress.humidityRisk(this.temperature, this.humidity);
			illnessRisk = HeatStress.heatIllnessRisk(this.temperature, this.humidity);
			riskLevel = HeatStress.heatRiskLevel(this.temperature, this.humidity);
		}

		/**
		 * The byte is read as two decimal digits, so 0x45 gives 45. It sits in the second slot of
		 * a pair because classifyFrame inspects only that slot.
		 */
		public final float decodeByte(Byte b)
		{

			Byte tmp [] = new Byte[2];
			tmp[0] = 0;
			tmp[1] = b;

			float v = -999f;

			int code = classifyFrame(tmp);

			if(code < 0)
			{
				if(code == -2)
					return 224f;
				else if(code == -3)
					return 225f;

				else if(code == -4)
					return 254f;

				return -999;
			}


			int tens = (b.byteValue() & 0xf0) >> 4;
			v = 10*tens + (b.byteValue() & 0x0f);

			return v;
		}

		/**
		 * Code 0 and code 1 both decode as numbers, and code -1 gives -999. For example, bytes
		 * 0x00, 0x33 form 13056, and (13056 - 12288)/20 = 38.4.
		 */
		public final float decodeReading(Byte bytes [])
		{
			int code = classifyFrame(bytes);

			if(code >= 0)
			{
				int val1 = bytes[0].byteValue() & 0xff;
				int val2 = (bytes[1].byteValue() & 0xff) * 256;
				int val = val1 + val2;

				return (val - 12288f) / 20f;
			}
			else if(code == -2)
				return 224f;
			else if(code == -3)
				return 225f;
			else if(code == -4)
				return 254f;

			return -999;
		}

		/**
		 * Determine if a reading is in-range.
		 */
		public int classifyFrame(Byte values [])
		{
			if((values[1].byteValue() & 0xf0) == 0xf0)
			{
				int code = ((values[1].byteValue() & 0x0f));
				if(code == 0xf)
					return -1; // Null/invalid
				else if(code == 0xe)
					return -4; // error
				else if(code >= 0 && code <= 9)
					return 0; // All good
			}
			// Out of range
			else if((values[1].byteValue() & 0xf0) == 0xe0)
			{
				int code = ((values[1].byteValue() & 0x0f));
				if(code == 0)
					return -2; //high value
				else if(code == 1)
					return -3; //low value
				else
					return -1; // invalid
			}

			// Regular reading
			return 1;
		}

		/**
		 * Leaves every reading at -999 and initialized at 0.
		 */
		public SensorData() {}

	}
