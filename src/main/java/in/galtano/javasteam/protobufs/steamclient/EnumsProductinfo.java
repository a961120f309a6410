package in.galtano.javasteam.protobufs.steamclient;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RuntimeVersion;

public final class EnumsProductinfo {

    private EnumsProductinfo() {
    }

    public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
        registerAllExtensions((ExtensionRegistryLite) extensionRegistry);
    }

    public enum EContentDescriptorID implements ProtocolMessageEnum {
        k_EContentDescriptor_NudityOrSexualContent(1), // 0x00000001
        k_EContentDescriptor_FrequentViolenceOrGore(2), // 0x00000002
        k_EContentDescriptor_AdultOnlySexualContent(3), // 0x00000003
        k_EContentDescriptor_GratuitousSexualContent(4), // 0x00000004
        k_EContentDescriptor_AnyMatureContent(5), // 0x00000005
        k_EContentDescriptorMAX(6); // 0x00000006
        static {
            com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
                    com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
                    /* major= */ 4,
                    /* minor= */ 31,
                    /* patch= */ 1,
                    /* suffix= */ "",
                    EContentDescriptorID.class.getName());
        }

        /**
         * <code>k_EContentDescriptor_NudityOrSexualContent = 1;</code>
         */
        public static final int k_EContentDescriptor_NudityOrSexualContent_VALUE = 1;
        /**
         * <code>k_EContentDescriptor_FrequentViolenceOrGore = 2;</code>
         */
        public static final int k_EContentDescriptor_FrequentViolenceOrGore_VALUE = 2;
        /**
         * <code>k_EContentDescriptor_AdultOnlySexualContent = 3;</code>
         */
        public static final int k_EContentDescriptor_AdultOnlySexualContent_VALUE = 3;
        /**
         * <code>k_EContentDescriptor_GratuitousSexualContent = 4;</code>
         */
        public static final int k_EContentDescriptor_GratuitousSexualContent_VALUE = 4;
        /**
         * <code>k_EContentDescriptor_AnyMatureContent = 5;</code>
         */
        public static final int k_EContentDescriptor_AnyMatureContent_VALUE = 5;
        /**
         * <code>k_EContentDescriptorMAX = 6;</code>
         */
        public static final int k_EContentDescriptorMAX_VALUE = 6;

        public final int getNumber() {
            return value;
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static EContentDescriptorID valueOf(int value) {
            return forNumber(value);
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static EContentDescriptorID forNumber(int value) {
            switch (value) {
                case 1:
                    return k_EContentDescriptor_NudityOrSexualContent;
                case 2:
                    return k_EContentDescriptor_FrequentViolenceOrGore;
                case 3:
                    return k_EContentDescriptor_AdultOnlySexualContent;
                case 4:
                    return k_EContentDescriptor_GratuitousSexualContent;
                case 5:
                    return k_EContentDescriptor_AnyMatureContent;
                case 6:
                    return k_EContentDescriptorMAX;
                default:
                    return null;
            }
        }

        public static com.google.protobuf.Internal.EnumLiteMap<EContentDescriptorID> internalGetValueMap() {
            return internalValueMap;
        }

        private static final com.google.protobuf.Internal.EnumLiteMap<
                EContentDescriptorID> internalValueMap = new com.google.protobuf.Internal.EnumLiteMap<EContentDescriptorID>() {
            public EContentDescriptorID findValueByNumber(int number) {
                return EContentDescriptorID.forNumber(number);
            }
        };

        public final com.google.protobuf.Descriptors.EnumValueDescriptor getValueDescriptor() {
            return getDescriptor().getValues().get(ordinal());
        }

        @Override
        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static Descriptors.EnumDescriptor getDescriptor() {
            return EnumsProductinfo.getDescriptor().getEnumTypes().get(0);
        }

        private static final EContentDescriptorID[] VALUES = values();

        public static EContentDescriptorID valueOf(Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }
            return VALUES[desc.getIndex()];
        }

        private final int value;

        EContentDescriptorID(int value) {
            this.value = value;
        }
    }

    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;

    static {
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 31, 1, "",
                EnumsProductinfo.class.getName());
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(new String[]{
                    "\n" +
                            "Din/galtano/javasteam/protobufs/steamclient/enums_productinfo" +
                            ".proto*\u00a2\u0002\n" +
                            "\u0014EContentDescriptorID\u0012.\n" +
                            "*k_EContentDescriptor" +
                            "_NudityOrSexualContent\u0010\u0001\u0012/\n" +
                            "+k_EContentDescriptor_FrequentViolenceOrGore\u0010\u0002\u0012/\n" +
                            "+k_EContentDescriptor_AdultOnlySexualContent\u0010\u0003\u00120\n" +
                            ",k_EContentDescriptor_GratuitousSexualContent\u0010\u0004\u0012)\n" +
                            "%k_EContentDescriptor_AnyMatureContent\u0010\u0005\u0012\u001b\n" +
                            "\u0017k_EContentDescriptorMAX\u0010\u0006B0\n" +
                            ",in.galtano.javasteam.protobufs.steamclientH\u0001",
            }, new com.google.protobuf.Descriptors.FileDescriptor[0]);
        descriptor.resolveAllFeaturesImmutable();
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }
}
