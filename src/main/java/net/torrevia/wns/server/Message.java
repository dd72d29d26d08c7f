/*
 * Holds one notification: a type, optional delivery header values and a body string, built only
 * through the nested builders. The base Builder copies the header values into a new Message with a
 * null body. RawBuilder, BadgeBuilder, TileBuilder and ToastBuilder each fix the type in their
 * constructor, call super.build() and then set the body. That body is either the raw data as given
 * or the JAXB-marshalled XML of a badge, tile or toast element. Sender turns the non-null getters
 * into request headers and posts serialize() as the entity.
 */
package net.torrevia.wns.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import net.torrevia.wns.server.messages.elements.WnsAudioElement;
import net.torrevia.wns.server.messages.elements.WnsBadgeElement;
import net.torrevia.wns.server.messages.elements.WnsCommandsElement;
import net.torrevia.wns.server.messages.elements.WnsTileElement;
import net.torrevia.wns.server.messages.elements.WnsToastElement;
import net.torrevia.wns.server.messages.elements.WnsVisualElement;

public class Message {
	private final static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Each constant carries the wire value that toString returns and Sender sends as the
	 * X-WNS-Type header.
	 */
	public enum Type {
		BADGE("wns/badge"),
		TITLE("wns/tile"),
		TOAST("wns/toast"),
		RAW("wns/raw");

    private final String name;

		private Type(String s) {
			name = s;
		}

		/**
		 * Matches against the wire value, not the constant name; null yields false.
		 */
		public boolean equalsName(String otherName){
			return (otherName == null)? false : name.equals(otherName);
		}

		public String toString(){
			 return name;
			}
	}

  // Properties
	private Type type = null;
	/**
	 * A null in any of these fields means Sender leaves the matching header out of the request.
	 */
	private String cachePolicy = null;
	private String requestForStatus = null;
	private String tag = null;
	private String suppressPopup = null;
	private String group = null;
	private String match = null;
	private Long ttl = null;

	/**
	 * Set after construction by the typed builders; stays null for a message from the plain
	 * Builder.
	 */
	private String body = null;

  // Getter
  public Type getType() {
      return type;
  }

  public String getCachePolicy() {
      return cachePolicy;
  }

  public String getRequestForStatus() {
      return requestForStatus;
  }

  public String getTag() {
      return tag;
  }

  public String getSuppressPopup() {
      return suppressPopup;
  }

  public String getMatch() {
      return match;
  }

  public String getGroup() {
      return group;
  }

  public Long getTtl() {
      return ttl;
  }

  public String getBody() {
      return body;
  }

  // Private Constructor
	private Message(
			Type type,
			String cachePolicy,
			String requestForStatus,
			String tag,
			String suppressPopup,
			String group,
			String match,
			Long ttl,
			String body) {
		this.type = type;
		this.ttl = ttl;
		this.cachePolicy = cachePolicy;
		this.requestForStatus = requestForStatus;
		this.tag = tag;
		this.suppressPopup = suppressPopup;
		this.group = group;
		this.match = match;
		this.ttl = ttl;
		this.body = body;
	}

	/**
	 * Lets the typed builders attach the payload after super.build(), since the shared Builder
	 * always passes a null body.
	 */
	public void setBody(String body) {
	    this.body = body;
	}

  /**
   * Returns the stored body unchanged; no encoding happens here, as the typed builders marshal at
   * build time.
   */
  public String serialize() {
    return this.body;
  }

  public static RawBuilder newRawBuilder() {
	    return new RawBuilder();
	}

	public static BadgeBuilder newBadgeBuilder() {
    return new BadgeBuilder();
  }

  public static TileBuilder newTileBuilder() {
    return new TileBuilder();
  }

  public static ToastBuilder newToastBuilder() {
    return new ToastBuilder();
  }

  /**
   * This builder sets no type unless withType is called, and its messages carry a null body.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  // Builder
  public static class RawBuilder extends Builder {
	  /**
	   * Starts out empty; build() rejects an empty payload.
	   */
	  private String base = new String();

	  public RawBuilder() {
	      super();
	      // Assigning the superclass's private field works because all the builders are nested in
	      // Message; each typed builder fixes its type this way.
	      super.type = Type.RAW;
	  }

	  public RawBuilder withData(String value) {
	      // String.valueOf on a null argument gives the four-letter text null, so withData(null)
	      // passes the emptiness check in build.
	      this.base = String.valueOf(value);
	      return this;
	  }

	  public Message build() {
	      // Compares contents, so an empty string passed to withData is rejected too.
	      if (this.base.isEmpty()) {
	          throw new IllegalArgumentException("You must specify a payload!");
	      }

	      // super.build() copies the type and header values; the payload is attached afterwards
	      // because Builder passes a null body.
	      Message message = super.build();
	      message.setBody(base);
	      return message;
	  }
	}

  public static class BadgeBuilder extends Builder {
      private WnsBadgeElement base = new WnsBadgeElement();

      public BadgeBuilder() {
          super();
          super.type = Type.BADGE;
      }

      public BadgeBuilder withValue(Integer value) {
          // An Integer 3 becomes the text 3; a null Integer becomes the text null.
          this.base.value = String.valueOf(value);
          return this;
      }

      public BadgeBuilder withValue(WnsBadgeElement.Value value) {
          this.base.value = value.toString();
          return this;
      }

      public Message build() {
          Message message = super.build();

          try {
	          StringWriter writer = new StringWriter();
	    	    JAXBContext context = JAXBContext.newInstance(WnsBadgeElement.class);
	    	    Marshaller m = context.createMarshaller();
	    	    m.marshal(base, writer);

	    	    message.setBody(writer.toString());
          }
          catch (Exception e) {
        	  // Any marshalling failure leaves an empty body instead of throwing, so the message
        	  // is still returned and Sender would post an empty entity.
        	  message.setBody("");
          }
          return message;
      }
    }

  public static class TileBuilder extends Builder {
      private WnsTileElement base = new WnsTileElement();

      public TileBuilder() {
          super();
          // Uses the constant whose wire value is wns/tile.
          super.type = Type.TITLE;
      }

      public TileBuilder withVisual(WnsVisualElement visual) {
          this.base.visual = visual;
          return this;
      }

      public Message build() {

          // The check runs before super.build(), so a tile without a visual never produces a
          // Message.
          if (this.base.visual == null) {
              throw new IllegalArgumentException("You must specify a visual!");
          }

          Message message = super.build();

          try {
	          StringWriter writer = new StringWriter();
	    	    JAXBContext context = JAXBContext.newInstance(WnsTileElement.class);
	    	    Marshaller m = context.createMarshaller();
	    	    m.marshal(base, writer);

	    	    message.setBody(writer.toString());
	        }
	        catch (Exception e) {
	      	  message.setBody("");
	        }
	        return message;
      }
    }

  public static class ToastBuilder extends Builder {
      private WnsToastElement base = new WnsToastElement();

      /**
       * Private, unlike the other typed builders, so toasts start only from newToastBuilder.
       */
      private ToastBuilder() {
          super();
          super.type = Type.TOAST;
      }

      public ToastBuilder withLaunch(String launch) {
          base.launch = launch;
          return this;
      }

      public ToastBuilder withDuration(WnsToastElement.Duration duration) {
          // Stores the enum's toString text in the element.
          base.duration = duration.toString();
          return this;
      }

      public ToastBuilder withVisual(WnsVisualElement visual) {
          base.visual = visual;
          return this;
      }

      public ToastBuilder withAudio(WnsAudioElement audio) {
          base.audio = audio;
          return this;
      }

      public ToastBuilder withCommands(WnsCommandsElement commands) {
          base.commands = commands;
          return this;
      }

      public Message build() {

          // Visual is the only required part; launch, duration, audio and commands may stay unset.
          if (base.visual == null) {
              throw new IllegalArgumentException("You must specify a visual!");
          }

          Message message = super.build();

          try {
	          StringWriter writer = new StringWriter();
	    	    JAXBContext context = JAXBContext.newInstance(WnsToastElement.class);
	    	    Marshaller m = context.createMarshaller();
	    	    m.marshal(base, writer);

	    	    message.setBody(writer.toString());
	        }
	        catch (Exception e) {
	      	  message.setBody("");
	        }
	        return message;
      }
    }

	/**
	 * Because the with-methods here return Builder, a chain such as
	 * newBadgeBuilder().withValue(3).withTag(t).build() still reaches BadgeBuilder.build by
	 * dynamic dispatch, but typed methods can no longer be called after a Builder method.
	 */
	public static class Builder {
		private Type type = null;
		private String cachePolicy = null;
		private String requestForStatus = null;
		private String tag = null;
		private String surpressPopup = null;
		private String group = null;
		private String match = null;
		private Long ttl = null;

		/**
		 * Private, so outside code gets a Builder only from newBuilder or one of the typed
		 * factories.
		 */
		private Builder() { }

		public Builder withType(Type type) {
			this.type = type;
			return this;
		}

		public Builder withCachePolicy(boolean enable) {
			// true gives cache, false gives no-cache, sent as X-WNS-Cache-Policy.
			this.cachePolicy = enable ? "cache" : "no-cache";
			return this;
		}

		public Builder withStatusRequest(boolean enable) {
			// Stored as the text true or false for X-WNS-RequestForStatus.
			this.requestForStatus = enable ? "true" : "false";
			return this;
		}

		public Builder withTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder withTtl(long seconds) {
			// The long is boxed, so once set even a TTL of 0 produces an X-WNS-TTL header of 0.
			this.ttl = seconds;
			return this;
		}

		public Builder withSurpressPopup(boolean enable) {
			// Stored as true or false and sent as X-WNS-SuppressPopup.
			this.surpressPopup = enable ? "true" : "false";
			return this;
		}

		public Builder withGroup(String group) {
			this.group = group;
			return this;
		}

		public Builder withMatch(String match) {
			this.match = match;
			return this;
		}

		public Message build() {
			// Passes a null body; the typed builders set it afterwards with setBody.
			return new Message(
					type, cachePolicy, requestForStatus,tag, surpressPopup, group, match, ttl, null);
		}
	}
}
