package in.galtano.javasteam.protobufs.steamclient;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class SteammessagesClientserverUfs {
    private static final Descriptors.Descriptor internal_static_CMsgClientUFSGetUGCDetails_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_CMsgClientUFSGetUGCDetails_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_CMsgClientUFSGetUGCDetailsResponse_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_CMsgClientUFSGetUGCDetailsResponse_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_CMsgClientUFSGetSingleFileInfo_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_CMsgClientUFSGetSingleFileInfo_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_CMsgClientUFSGetSingleFileInfoResponse_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_CMsgClientUFSGetSingleFileInfoResponse_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_CMsgClientUFSShareFile_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_CMsgClientUFSShareFile_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_CMsgClientUFSShareFileResponse_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_CMsgClientUFSShareFileResponse_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 31, /* patch= */ 1, /* suffix= */ "", SteammessagesClientserverUfs.class.getName());
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{"\nQin/dragonbra/javasteam/protobufs/steamclient/steammessages_clientserver_ufs.proto\u001aEin/dragonbra/javasteam/protobufs/steamclient/steammessages_base.proto\"D\n\u001aCMsgClientUFSGetUGCDetails\u0012&\n\bhcontent\u0018\u0001 \u0001(\u0006:\u001418446744073709551615\"\u00e5\u0001\n\"CMsgClientUFSGetUGCDetailsResponse\u0012\u0012\n\u0007eresult\u0018\u0001 \u0001(\u0005:\u00012\u0012\u000b\n\u0003url\u0018\u0002 \u0001(\t\u0012\u000e\n\u0006app_id\u0018\u0003 \u0001(\r\u0012\u0010\n\bfilename\u0018\u0004 \u0001(\t\u0012\u0017\n\u000fsteamid_creator\u0018\u0005 \u0001(\u0006\u0012\u0011\n\tfile_size\u0018\u0006 \u0001(\r\u0012\u001c\n\u0014compressed_file_size\u0018\u0007 \u0001(\r\u0012\u0017\n\u000frangecheck_host\u0018\b \u0001(\t\u0012\u0019\n\u0011file_encoded_sha1\u0018\t \u0001(\t\"C\n\u001eCMsgClientUFSGetSingleFileInfo\u0012\u000e\n\u0006app_id\u0018\u0001 \u0001(\r\u0012\u0011\n\tfile_name\u0018\u0002 \u0001(\t\"\u00b8\u0001\n&CMsgClientUFSGetSingleFileInfoResponse\u0012\u0012\n\u0007eresult\u0018\u0001 \u0001(\u0005:\u00012\u0012\u000e\n\u0006app_id\u0018\u0002 \u0001(\r\u0012\u0011\n\tfile_name\u0018\u0003 \u0001(\t\u0012\u0010\n\bsha_file\u0018\u0004 \u0001(\f\u0012\u0012\n\ntime_stamp\u0018\u0005 \u0001(\u0004\u0012\u0015\n\rraw_file_size\u0018\u0006 \u0001(\r\u0012\u001a\n\u0012is_explicit_delete\u0018\u0007 \u0001(\b\";\n\u0016CMsgClientUFSShareFile\u0012\u000e\n\u0006app_id\u0018\u0001 \u0001(\r\u0012\u0011\n\tfile_name\u0018\u0002 \u0001(\t\"\\\n\u001eCMsgClientUFSShareFileResponse\u0012\u0012\n\u0007eresult\u0018\u0001 \u0001(\u0005:\u00012\u0012&\n\bhcontent\u0018\u0002 \u0001(\u0006:\u001418446744073709551615B3\n,in.dragonbra.javasteam.protobufs.steamclientH\u0001\u0088\u0001\u0000"}, new Descriptors.FileDescriptor[]{SteammessagesBase.getDescriptor(),});
        internal_static_CMsgClientUFSGetUGCDetails_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(0);
        internal_static_CMsgClientUFSGetUGCDetails_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_CMsgClientUFSGetUGCDetails_descriptor, new String[]{"Hcontent",});
        internal_static_CMsgClientUFSGetUGCDetailsResponse_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(1);
        internal_static_CMsgClientUFSGetUGCDetailsResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_CMsgClientUFSGetUGCDetailsResponse_descriptor, new String[]{"Eresult", "Url", "AppId", "Filename", "SteamidCreator", "FileSize", "CompressedFileSize", "RangecheckHost", "FileEncodedSha1",});
        internal_static_CMsgClientUFSGetSingleFileInfo_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(2);
        internal_static_CMsgClientUFSGetSingleFileInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_CMsgClientUFSGetSingleFileInfo_descriptor, new String[]{"AppId", "FileName",});
        internal_static_CMsgClientUFSGetSingleFileInfoResponse_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(3);
        internal_static_CMsgClientUFSGetSingleFileInfoResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_CMsgClientUFSGetSingleFileInfoResponse_descriptor, new String[]{"Eresult", "AppId", "FileName", "ShaFile", "TimeStamp", "RawFileSize", "IsExplicitDelete",});
        internal_static_CMsgClientUFSShareFile_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(4);
        internal_static_CMsgClientUFSShareFile_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_CMsgClientUFSShareFile_descriptor, new String[]{"AppId", "FileName",});
        internal_static_CMsgClientUFSShareFileResponse_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(5);
        internal_static_CMsgClientUFSShareFileResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_CMsgClientUFSShareFileResponse_descriptor, new String[]{"Eresult", "Hcontent",});
        descriptor.resolveAllFeaturesImmutable();
        SteammessagesBase.getDescriptor();
    }

    private SteammessagesClientserverUfs() {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface CMsgClientUFSShareFileResponseOrBuilder extends MessageOrBuilder {
        boolean hasEresult();

        int getEresult();

        boolean hasHcontent();

        long getHcontent();
    }

    public static final class CMsgClientUFSShareFileResponse extends GeneratedMessage implements CMsgClientUFSShareFileResponseOrBuilder {
        public static final int ERESULT_FIELD_NUMBER = 1;
        public static final int HCONTENT_FIELD_NUMBER = 2;
        private static final long serialVersionUID = 0L;
        private static final CMsgClientUFSShareFileResponse DEFAULT_INSTANCE;
        private static final Parser<CMsgClientUFSShareFileResponse> PARSER;

        static {
            RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 31, /* patch= */ 1, /* suffix= */ "", CMsgClientUFSShareFileResponse.class.getName());
            DEFAULT_INSTANCE = new CMsgClientUFSShareFileResponse();
            PARSER = new AbstractParser<CMsgClientUFSShareFileResponse>() {
                @Override
                public CMsgClientUFSShareFileResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    Builder builder = newBuilder();
                    try {
                        builder.mergeFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(builder.buildPartial());
                    } catch (UninitializedMessageException e) {
                        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                    }
                    return builder.buildPartial();
                }
            };
        }

        private int bitField0_;
        private int eresult_;
        private long hcontent_;
        private byte memoizedIsInitialized;

        private CMsgClientUFSShareFileResponse(GeneratedMessage.Builder<?> builder) {
            super(builder);
            eresult_ = 2;
            hcontent_ = -1L;
            memoizedIsInitialized = -1;
        }

        private CMsgClientUFSShareFileResponse() {
            memoizedIsInitialized = -1;
            eresult_ = 2;
            hcontent_ = -1L;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFileResponse_descriptor;
        }

        public static CMsgClientUFSShareFileResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSShareFileResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSShareFileResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSShareFileResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSShareFileResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSShareFileResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSShareFileResponse parseFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSShareFileResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSShareFileResponse parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }

        public static CMsgClientUFSShareFileResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSShareFileResponse parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSShareFileResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(CMsgClientUFSShareFileResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static CMsgClientUFSShareFileResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CMsgClientUFSShareFileResponse> parser() {
            return PARSER;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFileResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSShareFileResponse.class, Builder.class);
        }

        @Override
        public boolean hasEresult() {
            return (bitField0_ & 0x00000001) != 0;
        }

        @Override
        public int getEresult() {
            return eresult_;
        }

        @Override
        public boolean hasHcontent() {
            return (bitField0_ & 0x00000002) != 0;
        }

        @Override
        public long getHcontent() {
            return hcontent_;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if ((bitField0_ & 0x00000001) != 0) {
                output.writeInt32(1, eresult_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                output.writeFixed64(2, hcontent_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if ((bitField0_ & 0x00000001) != 0) {
                size += CodedOutputStream.computeInt32Size(1, eresult_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                size += CodedOutputStream.computeFixed64Size(2, hcontent_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public Parser<CMsgClientUFSShareFileResponse> getParserForType() {
            return PARSER;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CMsgClientUFSShareFileResponse)) {
                return super.equals(obj);
            }
            CMsgClientUFSShareFileResponse other = (CMsgClientUFSShareFileResponse) obj;

            if (hasEresult() != other.hasEresult()) return false;
            if (hasEresult() && getEresult() != other.getEresult()) return false;
            if (hasHcontent() != other.hasHcontent()) return false;
            if (hasHcontent() && getHcontent() != other.getHcontent()) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasEresult()) {
                hash = (37 * hash) + ERESULT_FIELD_NUMBER;
                hash = (53 * hash) + getEresult();
            }
            if (hasHcontent()) {
                hash = (37 * hash) + HCONTENT_FIELD_NUMBER;
                hash = (53 * hash) + Internal.hashLong(getHcontent());
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        @Override
        public CMsgClientUFSShareFileResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements CMsgClientUFSShareFileResponseOrBuilder {
            private int bitField0_;
            private int eresult_;
            private long hcontent_;

            private Builder() {
                eresult_ = 2;
                hcontent_ = -1L;
            }

            private Builder(BuilderParent parent) {
                super(parent);
                eresult_ = 2;
                hcontent_ = -1L;
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFileResponse_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFileResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSShareFileResponse.class, Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                eresult_ = 2;
                hcontent_ = -1L;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFileResponse_descriptor;
            }

            @Override
            public CMsgClientUFSShareFileResponse getDefaultInstanceForType() {
                return CMsgClientUFSShareFileResponse.getDefaultInstance();
            }

            @Override
            public CMsgClientUFSShareFileResponse build() {
                CMsgClientUFSShareFileResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public CMsgClientUFSShareFileResponse buildPartial() {
                CMsgClientUFSShareFileResponse result = new CMsgClientUFSShareFileResponse(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(CMsgClientUFSShareFileResponse result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) != 0) {
                    result.eresult_ = this.eresult_;
                    to_bitField0_ |= 0x00000001;
                }
                if ((from_bitField0_ & 0x00000002) != 0) {
                    result.hcontent_ = this.hcontent_;
                    to_bitField0_ |= 0x00000002;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof CMsgClientUFSShareFileResponse) {
                    return mergeFrom((CMsgClientUFSShareFileResponse) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(CMsgClientUFSShareFileResponse other) {
                if (other == CMsgClientUFSShareFileResponse.getDefaultInstance()) return this;
                if (other.hasEresult()) {
                    setEresult(other.getEresult());
                }
                if (other.hasHcontent()) {
                    setHcontent(other.getHcontent());
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                eresult_ = input.readInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            case 17: {
                                hcontent_ = input.readFixed64();
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            @Override
            public boolean hasEresult() {
                return (bitField0_ & 0x00000001) != 0;
            }

            @Override
            public int getEresult() {
                return eresult_;
            }

            public Builder setEresult(int value) {

                eresult_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            public Builder clearEresult() {
                bitField0_ = (bitField0_ & ~0x00000001);
                eresult_ = 2;
                onChanged();
                return this;
            }

            @Override
            public boolean hasHcontent() {
                return (bitField0_ & 0x00000002) != 0;
            }

            @Override
            public long getHcontent() {
                return hcontent_;
            }

            public Builder setHcontent(long value) {

                hcontent_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            public Builder clearHcontent() {
                bitField0_ = (bitField0_ & ~0x00000002);
                hcontent_ = -1L;
                onChanged();
                return this;
            }
        }
    }

    public interface CMsgClientUFSShareFileOrBuilder extends MessageOrBuilder {
        boolean hasAppId();

        int getAppId();

        boolean hasFileName();

        String getFileName();

        ByteString getFileNameBytes();
    }

    public static final class CMsgClientUFSShareFile extends GeneratedMessage implements CMsgClientUFSShareFileOrBuilder {
        public static final int APP_ID_FIELD_NUMBER = 1;
        public static final int FILE_NAME_FIELD_NUMBER = 2;
        private static final long serialVersionUID = 0L;
        private static final CMsgClientUFSShareFile DEFAULT_INSTANCE;
        private static final Parser<CMsgClientUFSShareFile> PARSER;

        static {
            RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 31, /* patch= */ 1, /* suffix= */ "", CMsgClientUFSShareFile.class.getName());
            DEFAULT_INSTANCE = new CMsgClientUFSShareFile();
            PARSER = new AbstractParser<CMsgClientUFSShareFile>() {
                @Override
                public CMsgClientUFSShareFile parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    Builder builder = newBuilder();
                    try {
                        builder.mergeFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(builder.buildPartial());
                    } catch (UninitializedMessageException e) {
                        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                    }
                    return builder.buildPartial();
                }
            };
        }

        private int appId_;
        private int bitField0_;
        @SuppressWarnings("serial")
        private volatile Object fileName_;
        private byte memoizedIsInitialized;

        private CMsgClientUFSShareFile(GeneratedMessage.Builder<?> builder) {
            super(builder);
            appId_ = 0;
            fileName_ = "";
            memoizedIsInitialized = -1;
        }

        private CMsgClientUFSShareFile() {
            appId_ = 0;
            fileName_ = "";
            memoizedIsInitialized = -1;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFile_descriptor;
        }

        public static CMsgClientUFSShareFile parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSShareFile parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSShareFile parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSShareFile parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSShareFile parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSShareFile parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSShareFile parseFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSShareFile parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSShareFile parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }

        public static CMsgClientUFSShareFile parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSShareFile parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSShareFile parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(CMsgClientUFSShareFile prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static CMsgClientUFSShareFile getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CMsgClientUFSShareFile> parser() {
            return PARSER;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFile_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSShareFile.class, Builder.class);
        }

        @Override
        public boolean hasAppId() {
            return (bitField0_ & 0x00000001) != 0;
        }

        @Override
        public int getAppId() {
            return appId_;
        }

        @Override
        public boolean hasFileName() {
            return (bitField0_ & 0x00000002) != 0;
        }

        @Override
        public String getFileName() {
            Object ref = fileName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                var s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    fileName_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getFileNameBytes() {
            Object ref = fileName_;
            if (ref instanceof String) {
                var b = ByteString.copyFromUtf8((String) ref);
                fileName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if ((bitField0_ & 0x00000001) != 0) {
                output.writeUInt32(1, appId_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                GeneratedMessage.writeString(output, 2, fileName_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if ((bitField0_ & 0x00000001) != 0) {
                size += CodedOutputStream.computeUInt32Size(1, appId_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                size += GeneratedMessage.computeStringSize(2, fileName_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public Parser<CMsgClientUFSShareFile> getParserForType() {
            return PARSER;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CMsgClientUFSShareFile)) {
                return super.equals(obj);
            }
            CMsgClientUFSShareFile other = (CMsgClientUFSShareFile) obj;

            if (hasAppId() != other.hasAppId()) return false;
            if (hasAppId() && getAppId() != other.getAppId()) return false;
            if (hasFileName() != other.hasFileName()) return false;
            if (hasFileName() && !getFileName().equals(other.getFileName())) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasAppId()) {
                hash = (37 * hash) + APP_ID_FIELD_NUMBER;
                hash = (53 * hash) + getAppId();
            }
            if (hasFileName()) {
                hash = (37 * hash) + FILE_NAME_FIELD_NUMBER;
                hash = (53 * hash) + getFileName().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        @Override
        public CMsgClientUFSShareFile getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements CMsgClientUFSShareFileOrBuilder {
            private int appId_;
            private int bitField0_;
            private Object fileName_;

            private Builder() {
                appId_ = 0;
                fileName_ = "";
            }

            private Builder(BuilderParent parent) {
                super(parent);
                appId_ = 0;
                fileName_ = "";
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFile_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFile_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSShareFile.class, Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                appId_ = 0;
                fileName_ = "";
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSShareFile_descriptor;
            }

            @Override
            public CMsgClientUFSShareFile getDefaultInstanceForType() {
                return CMsgClientUFSShareFile.getDefaultInstance();
            }

            @Override
            public CMsgClientUFSShareFile build() {
                CMsgClientUFSShareFile result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public CMsgClientUFSShareFile buildPartial() {
                CMsgClientUFSShareFile result = new CMsgClientUFSShareFile(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(CMsgClientUFSShareFile result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) != 0) {
                    result.appId_ = this.appId_;
                    to_bitField0_ |= 0x00000001;
                }
                if ((from_bitField0_ & 0x00000002) != 0) {
                    result.fileName_ = fileName_;
                    to_bitField0_ |= 0x00000002;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof CMsgClientUFSShareFile) {
                    return mergeFrom((CMsgClientUFSShareFile) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(CMsgClientUFSShareFile other) {
                if (other == CMsgClientUFSShareFile.getDefaultInstance()) return this;
                if (other.hasAppId()) {
                    setAppId(other.getAppId());
                }
                if (other.hasFileName()) {
                    fileName_ = other.fileName_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                appId_ = input.readUInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            case 18: {
                                fileName_ = input.readBytes();
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            @Override
            public boolean hasAppId() {
                return (bitField0_ & 0x00000001) != 0;
            }

            @Override
            public int getAppId() {
                return appId_;
            }

            public Builder setAppId(int value) {

                appId_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            public Builder clearAppId() {
                bitField0_ = (bitField0_ & ~0x00000001);
                appId_ = 0;
                onChanged();
                return this;
            }

            @Override
            public boolean hasFileName() {
                return (bitField0_ & 0x00000002) != 0;
            }

            @Override
            public String getFileName() {
                Object ref = fileName_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    var s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        fileName_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getFileNameBytes() {
                Object ref = fileName_;
                if (ref instanceof String) {
                    var b = ByteString.copyFromUtf8((String) ref);
                    fileName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setFileName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                fileName_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            public Builder clearFileName() {
                fileName_ = getDefaultInstance().getFileName();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }

            public Builder setFileNameBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                fileName_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
        }
    }

    public interface CMsgClientUFSGetUGCDetailsResponseOrBuilder extends MessageOrBuilder {
        boolean hasEresult();

        int getEresult();

        boolean hasUrl();

        String getUrl();

        ByteString getUrlBytes();

        boolean hasAppId();

        int getAppId();

        boolean hasFilename();

        String getFilename();

        ByteString getFilenameBytes();

        boolean hasSteamidCreator();

        long getSteamidCreator();

        boolean hasFileSize();

        int getFileSize();

        boolean hasCompressedFileSize();

        int getCompressedFileSize();

        boolean hasRangecheckHost();

        String getRangecheckHost();

        ByteString getRangecheckHostBytes();

        boolean hasFileEncodedSha1();

        String getFileEncodedSha1();

        ByteString getFileEncodedSha1Bytes();
    }

    public static final class CMsgClientUFSGetUGCDetailsResponse extends GeneratedMessage implements CMsgClientUFSGetUGCDetailsResponseOrBuilder {
        public static final int ERESULT_FIELD_NUMBER = 1;
        public static final int URL_FIELD_NUMBER = 2;
        public static final int APP_ID_FIELD_NUMBER = 3;
        public static final int FILENAME_FIELD_NUMBER = 4;
        public static final int STEAMID_CREATOR_FIELD_NUMBER = 5;
        public static final int FILE_SIZE_FIELD_NUMBER = 6;
        public static final int COMPRESSED_FILE_SIZE_FIELD_NUMBER = 7;
        public static final int RANGECHECK_HOST_FIELD_NUMBER = 8;
        public static final int FILE_ENCODED_SHA1_FIELD_NUMBER = 9;
        private static final long serialVersionUID = 0L;
        private static final CMsgClientUFSGetUGCDetailsResponse DEFAULT_INSTANCE;
        private static final Parser<CMsgClientUFSGetUGCDetailsResponse> PARSER;

        static {
            RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 31, /* patch= */ 1, /* suffix= */ "", CMsgClientUFSGetUGCDetailsResponse.class.getName());
            DEFAULT_INSTANCE = new CMsgClientUFSGetUGCDetailsResponse();
            PARSER = new AbstractParser<CMsgClientUFSGetUGCDetailsResponse>() {
                @Override
                public CMsgClientUFSGetUGCDetailsResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    Builder builder = newBuilder();
                    try {
                        builder.mergeFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(builder.buildPartial());
                    } catch (UninitializedMessageException e) {
                        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                    }
                    return builder.buildPartial();
                }
            };
        }

        private int appId_;
        private int bitField0_;
        private int compressedFileSize_;
        private int eresult_;
        @SuppressWarnings("serial")
        private volatile Object fileEncodedSha1_;
        @SuppressWarnings("serial")
        private volatile Object filename_;
        private int fileSize_;
        private byte memoizedIsInitialized;
        @SuppressWarnings("serial")
        private volatile Object rangecheckHost_;
        private long steamidCreator_;
        @SuppressWarnings("serial")
        private volatile Object url_;

        private CMsgClientUFSGetUGCDetailsResponse(GeneratedMessage.Builder<?> builder) {
            super(builder);
            eresult_ = 2;
            url_ = "";
            appId_ = 0;
            filename_ = "";
            steamidCreator_ = 0L;
            fileSize_ = 0;
            compressedFileSize_ = 0;
            rangecheckHost_ = "";
            fileEncodedSha1_ = "";
            memoizedIsInitialized = -1;
        }

        private CMsgClientUFSGetUGCDetailsResponse() {
            memoizedIsInitialized = -1;
            eresult_ = 2;
            url_ = "";
            appId_ = 0;
            filename_ = "";
            steamidCreator_ = 0L;
            fileSize_ = 0;
            compressedFileSize_ = 0;
            rangecheckHost_ = "";
            fileEncodedSha1_ = "";
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetailsResponse_descriptor;
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetUGCDetailsResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(CMsgClientUFSGetUGCDetailsResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static CMsgClientUFSGetUGCDetailsResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CMsgClientUFSGetUGCDetailsResponse> parser() {
            return PARSER;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetailsResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSGetUGCDetailsResponse.class, Builder.class);
        }

        @Override
        public boolean hasEresult() {
            return (bitField0_ & 0x00000001) != 0;
        }

        @Override
        public int getEresult() {
            return eresult_;
        }

        @Override
        public boolean hasUrl() {
            return (bitField0_ & 0x00000002) != 0;
        }

        @Override
        public String getUrl() {
            Object ref = url_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                var s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    url_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getUrlBytes() {
            Object ref = url_;
            if (ref instanceof String) {
                var b = ByteString.copyFromUtf8((String) ref);
                url_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public boolean hasAppId() {
            return (bitField0_ & 0x00000004) != 0;
        }

        @Override
        public int getAppId() {
            return appId_;
        }

        @Override
        public boolean hasFilename() {
            return (bitField0_ & 0x00000008) != 0;
        }

        @Override
        public String getFilename() {
            Object ref = filename_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                var s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    filename_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getFilenameBytes() {
            Object ref = filename_;
            if (ref instanceof String) {
                var b = ByteString.copyFromUtf8((String) ref);
                filename_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public boolean hasSteamidCreator() {
            return (bitField0_ & 0x00000010) != 0;
        }

        @Override
        public long getSteamidCreator() {
            return steamidCreator_;
        }

        @Override
        public boolean hasFileSize() {
            return (bitField0_ & 0x00000020) != 0;
        }

        @Override
        public int getFileSize() {
            return fileSize_;
        }

        @Override
        public boolean hasCompressedFileSize() {
            return (bitField0_ & 0x00000040) != 0;
        }

        @Override
        public int getCompressedFileSize() {
            return compressedFileSize_;
        }

        @Override
        public boolean hasRangecheckHost() {
            return (bitField0_ & 0x00000080) != 0;
        }

        @Override
        public String getRangecheckHost() {
            Object ref = rangecheckHost_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                var s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    rangecheckHost_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getRangecheckHostBytes() {
            Object ref = rangecheckHost_;
            if (ref instanceof String) {
                var b = ByteString.copyFromUtf8((String) ref);
                rangecheckHost_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public boolean hasFileEncodedSha1() {
            return (bitField0_ & 0x00000100) != 0;
        }

        @Override
        public String getFileEncodedSha1() {
            Object ref = fileEncodedSha1_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                var s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    fileEncodedSha1_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getFileEncodedSha1Bytes() {
            Object ref = fileEncodedSha1_;
            if (ref instanceof String) {
                var b = ByteString.copyFromUtf8((String) ref);
                fileEncodedSha1_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if ((bitField0_ & 0x00000001) != 0) {
                output.writeInt32(1, eresult_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                GeneratedMessage.writeString(output, 2, url_);
            }
            if ((bitField0_ & 0x00000004) != 0) {
                output.writeUInt32(3, appId_);
            }
            if ((bitField0_ & 0x00000008) != 0) {
                GeneratedMessage.writeString(output, 4, filename_);
            }
            if ((bitField0_ & 0x00000010) != 0) {
                output.writeFixed64(5, steamidCreator_);
            }
            if ((bitField0_ & 0x00000020) != 0) {
                output.writeUInt32(6, fileSize_);
            }
            if ((bitField0_ & 0x00000040) != 0) {
                output.writeUInt32(7, compressedFileSize_);
            }
            if ((bitField0_ & 0x00000080) != 0) {
                GeneratedMessage.writeString(output, 8, rangecheckHost_);
            }
            if ((bitField0_ & 0x00000100) != 0) {
                GeneratedMessage.writeString(output, 9, fileEncodedSha1_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if ((bitField0_ & 0x00000001) != 0) {
                size += CodedOutputStream.computeInt32Size(1, eresult_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                size += GeneratedMessage.computeStringSize(2, url_);
            }
            if ((bitField0_ & 0x00000004) != 0) {
                size += CodedOutputStream.computeUInt32Size(3, appId_);
            }
            if ((bitField0_ & 0x00000008) != 0) {
                size += GeneratedMessage.computeStringSize(4, filename_);
            }
            if ((bitField0_ & 0x00000010) != 0) {
                size += CodedOutputStream.computeFixed64Size(5, steamidCreator_);
            }
            if ((bitField0_ & 0x00000020) != 0) {
                size += CodedOutputStream.computeUInt32Size(6, fileSize_);
            }
            if ((bitField0_ & 0x00000040) != 0) {
                size += CodedOutputStream.computeUInt32Size(7, compressedFileSize_);
            }
            if ((bitField0_ & 0x00000080) != 0) {
                size += GeneratedMessage.computeStringSize(8, rangecheckHost_);
            }
            if ((bitField0_ & 0x00000100) != 0) {
                size += GeneratedMessage.computeStringSize(9, fileEncodedSha1_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public Parser<CMsgClientUFSGetUGCDetailsResponse> getParserForType() {
            return PARSER;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CMsgClientUFSGetUGCDetailsResponse)) {
                return super.equals(obj);
            }
            CMsgClientUFSGetUGCDetailsResponse other = (CMsgClientUFSGetUGCDetailsResponse) obj;

            if (hasEresult() != other.hasEresult()) return false;
            if (hasEresult() && getEresult() != other.getEresult()) return false;
            if (hasUrl() != other.hasUrl()) return false;
            if (hasUrl() && !getUrl().equals(other.getUrl())) return false;
            if (hasAppId() != other.hasAppId()) return false;
            if (hasAppId() && getAppId() != other.getAppId()) return false;
            if (hasFilename() != other.hasFilename()) return false;
            if (hasFilename() && !getFilename().equals(other.getFilename())) return false;
            if (hasSteamidCreator() != other.hasSteamidCreator()) return false;
            if (hasSteamidCreator() && getSteamidCreator() != other.getSteamidCreator()) return false;
            if (hasFileSize() != other.hasFileSize()) return false;
            if (hasFileSize() && getFileSize() != other.getFileSize()) return false;
            if (hasCompressedFileSize() != other.hasCompressedFileSize()) return false;
            if (hasCompressedFileSize() && getCompressedFileSize() != other.getCompressedFileSize()) return false;
            if (hasRangecheckHost() != other.hasRangecheckHost()) return false;
            if (hasRangecheckHost() && !getRangecheckHost().equals(other.getRangecheckHost())) return false;
            if (hasFileEncodedSha1() != other.hasFileEncodedSha1()) return false;
            if (hasFileEncodedSha1() && !getFileEncodedSha1().equals(other.getFileEncodedSha1())) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasEresult()) {
                hash = (37 * hash) + ERESULT_FIELD_NUMBER;
                hash = (53 * hash) + getEresult();
            }
            if (hasUrl()) {
                hash = (37 * hash) + URL_FIELD_NUMBER;
                hash = (53 * hash) + getUrl().hashCode();
            }
            if (hasAppId()) {
                hash = (37 * hash) + APP_ID_FIELD_NUMBER;
                hash = (53 * hash) + getAppId();
            }
            if (hasFilename()) {
                hash = (37 * hash) + FILENAME_FIELD_NUMBER;
                hash = (53 * hash) + getFilename().hashCode();
            }
            if (hasSteamidCreator()) {
                hash = (37 * hash) + STEAMID_CREATOR_FIELD_NUMBER;
                hash = (53 * hash) + Internal.hashLong(getSteamidCreator());
            }
            if (hasFileSize()) {
                hash = (37 * hash) + FILE_SIZE_FIELD_NUMBER;
                hash = (53 * hash) + getFileSize();
            }
            if (hasCompressedFileSize()) {
                hash = (37 * hash) + COMPRESSED_FILE_SIZE_FIELD_NUMBER;
                hash = (53 * hash) + getCompressedFileSize();
            }
            if (hasRangecheckHost()) {
                hash = (37 * hash) + RANGECHECK_HOST_FIELD_NUMBER;
                hash = (53 * hash) + getRangecheckHost().hashCode();
            }
            if (hasFileEncodedSha1()) {
                hash = (37 * hash) + FILE_ENCODED_SHA1_FIELD_NUMBER;
                hash = (53 * hash) + getFileEncodedSha1().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        @Override
        public CMsgClientUFSGetUGCDetailsResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements CMsgClientUFSGetUGCDetailsResponseOrBuilder {
            private int appId_;
            private int bitField0_;
            private int compressedFileSize_;
            private int eresult_;
            private Object fileEncodedSha1_;
            private Object filename_;
            private int fileSize_;
            private Object rangecheckHost_;
            private long steamidCreator_;
            private Object url_;

            private Builder() {
                eresult_ = 2;
                url_ = "";
                filename_ = "";
                rangecheckHost_ = "";
                fileEncodedSha1_ = "";
            }

            private Builder(BuilderParent parent) {
                super(parent);
                eresult_ = 2;
                url_ = "";
                filename_ = "";
                rangecheckHost_ = "";
                fileEncodedSha1_ = "";
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetailsResponse_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetailsResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSGetUGCDetailsResponse.class, Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                eresult_ = 2;
                url_ = "";
                appId_ = 0;
                filename_ = "";
                steamidCreator_ = 0L;
                fileSize_ = 0;
                compressedFileSize_ = 0;
                rangecheckHost_ = "";
                fileEncodedSha1_ = "";
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetailsResponse_descriptor;
            }

            @Override
            public CMsgClientUFSGetUGCDetailsResponse getDefaultInstanceForType() {
                return CMsgClientUFSGetUGCDetailsResponse.getDefaultInstance();
            }

            @Override
            public CMsgClientUFSGetUGCDetailsResponse build() {
                CMsgClientUFSGetUGCDetailsResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public CMsgClientUFSGetUGCDetailsResponse buildPartial() {
                CMsgClientUFSGetUGCDetailsResponse result = new CMsgClientUFSGetUGCDetailsResponse(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(CMsgClientUFSGetUGCDetailsResponse result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) != 0) {
                    result.eresult_ = this.eresult_;
                    to_bitField0_ |= 0x00000001;
                }
                if ((from_bitField0_ & 0x00000002) != 0) {
                    result.url_ = this.url_;
                    to_bitField0_ |= 0x00000002;
                }
                if ((from_bitField0_ & 0x00000004) != 0) {
                    result.appId_ = this.appId_;
                    to_bitField0_ |= 0x00000004;
                }
                if ((from_bitField0_ & 0x00000008) != 0) {
                    result.filename_ = this.filename_;
                    to_bitField0_ |= 0x00000008;
                }
                if ((from_bitField0_ & 0x00000010) != 0) {
                    result.steamidCreator_ = this.steamidCreator_;
                    to_bitField0_ |= 0x00000010;
                }
                if ((from_bitField0_ & 0x00000020) != 0) {
                    result.fileSize_ = this.fileSize_;
                    to_bitField0_ |= 0x00000020;
                }
                if ((from_bitField0_ & 0x00000040) != 0) {
                    result.compressedFileSize_ = this.compressedFileSize_;
                    to_bitField0_ |= 0x00000040;
                }
                if ((from_bitField0_ & 0x00000080) != 0) {
                    result.rangecheckHost_ = this.rangecheckHost_;
                    to_bitField0_ |= 0x00000080;
                }
                if ((from_bitField0_ & 0x00000100) != 0) {
                    result.fileEncodedSha1_ = this.fileEncodedSha1_;
                    to_bitField0_ |= 0x00000100;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof CMsgClientUFSGetUGCDetailsResponse) {
                    return mergeFrom((CMsgClientUFSGetUGCDetailsResponse) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(CMsgClientUFSGetUGCDetailsResponse other) {
                if (other == CMsgClientUFSGetUGCDetailsResponse.getDefaultInstance()) return this;
                if (other.hasEresult()) {
                    setEresult(other.getEresult());
                }
                if (other.hasUrl()) {
                    url_ = other.url_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                if (other.hasAppId()) {
                    setAppId(other.getAppId());
                }
                if (other.hasFilename()) {
                    filename_ = other.filename_;
                    bitField0_ |= 0x00000008;
                    onChanged();
                }
                if (other.hasSteamidCreator()) {
                    setSteamidCreator(other.getSteamidCreator());
                }
                if (other.hasFileSize()) {
                    setFileSize(other.getFileSize());
                }
                if (other.hasCompressedFileSize()) {
                    setCompressedFileSize(other.getCompressedFileSize());
                }
                if (other.hasRangecheckHost()) {
                    rangecheckHost_ = other.rangecheckHost_;
                    bitField0_ |= 0x00000080;
                    onChanged();
                }
                if (other.hasFileEncodedSha1()) {
                    fileEncodedSha1_ = other.fileEncodedSha1_;
                    bitField0_ |= 0x00000100;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                eresult_ = input.readInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            case 18: {
                                url_ = input.readBytes();
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            case 24: {
                                appId_ = input.readUInt32();
                                bitField0_ |= 0x00000004;
                                break;
                            }
                            case 34: {
                                filename_ = input.readBytes();
                                bitField0_ |= 0x00000008;
                                break;
                            }
                            case 41: {
                                steamidCreator_ = input.readFixed64();
                                bitField0_ |= 0x00000010;
                                break;
                            }
                            case 48: {
                                fileSize_ = input.readUInt32();
                                bitField0_ |= 0x00000020;
                                break;
                            }
                            case 56: {
                                compressedFileSize_ = input.readUInt32();
                                bitField0_ |= 0x00000040;
                                break;
                            }
                            case 66: {
                                rangecheckHost_ = input.readBytes();
                                bitField0_ |= 0x00000080;
                                break;
                            }
                            case 74: {
                                fileEncodedSha1_ = input.readBytes();
                                bitField0_ |= 0x00000100;
                                break;
                            }
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            @Override
            public boolean hasEresult() {
                return (bitField0_ & 0x00000001) != 0;
            }

            @Override
            public int getEresult() {
                return eresult_;
            }

            public Builder setEresult(int value) {

                eresult_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            public Builder clearEresult() {
                bitField0_ = (bitField0_ & ~0x00000001);
                eresult_ = 2;
                onChanged();
                return this;
            }

            @Override
            public boolean hasUrl() {
                return (bitField0_ & 0x00000002) != 0;
            }

            @Override
            public String getUrl() {
                Object ref = url_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    var s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        url_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getUrlBytes() {
                Object ref = url_;
                if (ref instanceof String) {
                    var b = ByteString.copyFromUtf8((String) ref);
                    url_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setUrl(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                url_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            public Builder clearUrl() {
                url_ = getDefaultInstance().getUrl();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }

            public Builder setUrlBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                url_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            @Override
            public boolean hasAppId() {
                return (bitField0_ & 0x00000004) != 0;
            }

            @Override
            public int getAppId() {
                return appId_;
            }

            public Builder setAppId(int value) {

                appId_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            public Builder clearAppId() {
                bitField0_ = (bitField0_ & ~0x00000004);
                appId_ = 0;
                onChanged();
                return this;
            }

            @Override
            public boolean hasFilename() {
                return (bitField0_ & 0x00000008) != 0;
            }

            @Override
            public String getFilename() {
                Object ref = filename_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    var s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        filename_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getFilenameBytes() {
                Object ref = filename_;
                if (ref instanceof String) {
                    var b = ByteString.copyFromUtf8((String) ref);
                    filename_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setFilename(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                filename_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            public Builder clearFilename() {
                filename_ = getDefaultInstance().getFilename();
                bitField0_ = (bitField0_ & ~0x00000008);
                onChanged();
                return this;
            }

            public Builder setFilenameBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                filename_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            @Override
            public boolean hasSteamidCreator() {
                return (bitField0_ & 0x00000010) != 0;
            }

            @Override
            public long getSteamidCreator() {
                return steamidCreator_;
            }

            public Builder setSteamidCreator(long value) {

                steamidCreator_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            public Builder clearSteamidCreator() {
                bitField0_ = (bitField0_ & ~0x00000010);
                steamidCreator_ = 0L;
                onChanged();
                return this;
            }

            @Override
            public boolean hasFileSize() {
                return (bitField0_ & 0x00000020) != 0;
            }

            @Override
            public int getFileSize() {
                return fileSize_;
            }

            public Builder setFileSize(int value) {

                fileSize_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            public Builder clearFileSize() {
                bitField0_ = (bitField0_ & ~0x00000020);
                fileSize_ = 0;
                onChanged();
                return this;
            }

            @Override
            public boolean hasCompressedFileSize() {
                return (bitField0_ & 0x00000040) != 0;
            }

            @Override
            public int getCompressedFileSize() {
                return compressedFileSize_;
            }

            public Builder setCompressedFileSize(int value) {

                compressedFileSize_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }

            public Builder clearCompressedFileSize() {
                bitField0_ = (bitField0_ & ~0x00000040);
                compressedFileSize_ = 0;
                onChanged();
                return this;
            }

            @Override
            public boolean hasRangecheckHost() {
                return (bitField0_ & 0x00000080) != 0;
            }

            @Override
            public String getRangecheckHost() {
                Object ref = rangecheckHost_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    var s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        rangecheckHost_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getRangecheckHostBytes() {
                Object ref = rangecheckHost_;
                if (ref instanceof String) {
                    var b = ByteString.copyFromUtf8((String) ref);
                    rangecheckHost_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setRangecheckHost(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                rangecheckHost_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }

            public Builder clearRangecheckHost() {
                rangecheckHost_ = getDefaultInstance().getRangecheckHost();
                bitField0_ = (bitField0_ & ~0x00000080);
                onChanged();
                return this;
            }

            public Builder setRangecheckHostBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                rangecheckHost_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }

            @Override
            public boolean hasFileEncodedSha1() {
                return (bitField0_ & 0x00000100) != 0;
            }

            @Override
            public String getFileEncodedSha1() {
                Object ref = fileEncodedSha1_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    var s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        fileEncodedSha1_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getFileEncodedSha1Bytes() {
                Object ref = fileEncodedSha1_;
                if (ref instanceof String) {
                    var b = ByteString.copyFromUtf8((String) ref);
                    fileEncodedSha1_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setFileEncodedSha1(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                fileEncodedSha1_ = value;
                bitField0_ |= 0x00000100;
                onChanged();
                return this;
            }

            public Builder clearFileEncodedSha1() {
                fileEncodedSha1_ = getDefaultInstance().getFileEncodedSha1();
                bitField0_ = (bitField0_ & ~0x00000100);
                onChanged();
                return this;
            }

            public Builder setFileEncodedSha1Bytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                fileEncodedSha1_ = value;
                bitField0_ |= 0x00000100;
                onChanged();
                return this;
            }
        }
    }

    public interface CMsgClientUFSGetUGCDetailsOrBuilder extends MessageOrBuilder {
        boolean hasHcontent();

        long getHcontent();
    }

    public static final class CMsgClientUFSGetUGCDetails extends GeneratedMessage implements CMsgClientUFSGetUGCDetailsOrBuilder {
        public static final int HCONTENT_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0L;
        private static final CMsgClientUFSGetUGCDetails DEFAULT_INSTANCE;
        private static final Parser<CMsgClientUFSGetUGCDetails> PARSER;

        static {
            RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 31, /* patch= */ 1, /* suffix= */ "", CMsgClientUFSGetUGCDetails.class.getName());
            DEFAULT_INSTANCE = new CMsgClientUFSGetUGCDetails();
            PARSER = new AbstractParser<CMsgClientUFSGetUGCDetails>() {
                @Override
                public CMsgClientUFSGetUGCDetails parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    Builder builder = newBuilder();
                    try {
                        builder.mergeFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(builder.buildPartial());
                    } catch (UninitializedMessageException e) {
                        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                    }
                    return builder.buildPartial();
                }
            };
        }

        private int bitField0_;
        private long hcontent_;
        private byte memoizedIsInitialized;

        private CMsgClientUFSGetUGCDetails(GeneratedMessage.Builder<?> builder) {
            super(builder);
            hcontent_ = -1L;
            memoizedIsInitialized = -1;
        }

        private CMsgClientUFSGetUGCDetails() {
            memoizedIsInitialized = -1;
            hcontent_ = -1L;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetails_descriptor;
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetails parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetUGCDetails parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetUGCDetails parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(CMsgClientUFSGetUGCDetails prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static CMsgClientUFSGetUGCDetails getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CMsgClientUFSGetUGCDetails> parser() {
            return PARSER;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetails_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSGetUGCDetails.class, Builder.class);
        }

        @Override
        public boolean hasHcontent() {
            return (bitField0_ & 0x00000001) != 0;
        }

        @Override
        public long getHcontent() {
            return hcontent_;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if ((bitField0_ & 0x00000001) != 0) {
                output.writeFixed64(1, hcontent_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if ((bitField0_ & 0x00000001) != 0) {
                size += CodedOutputStream.computeFixed64Size(1, hcontent_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public Parser<CMsgClientUFSGetUGCDetails> getParserForType() {
            return PARSER;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CMsgClientUFSGetUGCDetails)) {
                return super.equals(obj);
            }
            CMsgClientUFSGetUGCDetails other = (CMsgClientUFSGetUGCDetails) obj;

            if (hasHcontent() != other.hasHcontent()) return false;
            if (hasHcontent() && getHcontent() != other.getHcontent()) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasHcontent()) {
                hash = (37 * hash) + HCONTENT_FIELD_NUMBER;
                hash = (53 * hash) + Internal.hashLong(getHcontent());
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        @Override
        public CMsgClientUFSGetUGCDetails getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements CMsgClientUFSGetUGCDetailsOrBuilder {
            private int bitField0_;
            private long hcontent_;

            private Builder() {
                hcontent_ = -1L;
            }

            private Builder(BuilderParent parent) {
                super(parent);
                hcontent_ = -1L;
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetails_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetails_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSGetUGCDetails.class, Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                hcontent_ = -1L;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetUGCDetails_descriptor;
            }

            @Override
            public CMsgClientUFSGetUGCDetails getDefaultInstanceForType() {
                return CMsgClientUFSGetUGCDetails.getDefaultInstance();
            }

            @Override
            public CMsgClientUFSGetUGCDetails build() {
                CMsgClientUFSGetUGCDetails result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public CMsgClientUFSGetUGCDetails buildPartial() {
                CMsgClientUFSGetUGCDetails result = new CMsgClientUFSGetUGCDetails(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(CMsgClientUFSGetUGCDetails result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) != 0) {
                    result.hcontent_ = this.hcontent_;
                    to_bitField0_ |= 0x00000001;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof CMsgClientUFSGetUGCDetails) {
                    return mergeFrom((CMsgClientUFSGetUGCDetails) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(CMsgClientUFSGetUGCDetails other) {
                if (other == CMsgClientUFSGetUGCDetails.getDefaultInstance()) return this;
                if (other.hasHcontent()) {
                    setHcontent(other.getHcontent());
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 9: {
                                hcontent_ = input.readFixed64();
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            @Override
            public boolean hasHcontent() {
                return (bitField0_ & 0x00000001) != 0;
            }

            @Override
            public long getHcontent() {
                return hcontent_;
            }

            public Builder setHcontent(long value) {

                hcontent_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            public Builder clearHcontent() {
                bitField0_ = (bitField0_ & ~0x00000001);
                hcontent_ = -1L;
                onChanged();
                return this;
            }
        }
    }

    public interface CMsgClientUFSGetSingleFileInfoResponseOrBuilder extends MessageOrBuilder {
        boolean hasEresult();

        int getEresult();

        boolean hasAppId();

        int getAppId();

        boolean hasFileName();

        String getFileName();

        ByteString getFileNameBytes();

        boolean hasShaFile();

        ByteString getShaFile();

        boolean hasTimeStamp();

        long getTimeStamp();

        boolean hasRawFileSize();

        int getRawFileSize();

        boolean hasIsExplicitDelete();

        boolean getIsExplicitDelete();
    }

    public static final class CMsgClientUFSGetSingleFileInfoResponse extends GeneratedMessage implements CMsgClientUFSGetSingleFileInfoResponseOrBuilder {
        public static final int ERESULT_FIELD_NUMBER = 1;
        public static final int APP_ID_FIELD_NUMBER = 2;
        public static final int FILE_NAME_FIELD_NUMBER = 3;
        public static final int SHA_FILE_FIELD_NUMBER = 4;
        public static final int TIME_STAMP_FIELD_NUMBER = 5;
        public static final int RAW_FILE_SIZE_FIELD_NUMBER = 6;
        public static final int IS_EXPLICIT_DELETE_FIELD_NUMBER = 7;
        private static final long serialVersionUID = 0L;
        private static final CMsgClientUFSGetSingleFileInfoResponse DEFAULT_INSTANCE;
        private static final Parser<CMsgClientUFSGetSingleFileInfoResponse> PARSER;

        static {
            RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 31, /* patch= */ 1, /* suffix= */ "", CMsgClientUFSGetSingleFileInfoResponse.class.getName());
            DEFAULT_INSTANCE = new CMsgClientUFSGetSingleFileInfoResponse();
            PARSER = new AbstractParser<CMsgClientUFSGetSingleFileInfoResponse>() {
                @Override
                public CMsgClientUFSGetSingleFileInfoResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    Builder builder = newBuilder();
                    try {
                        builder.mergeFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(builder.buildPartial());
                    } catch (UninitializedMessageException e) {
                        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                    }
                    return builder.buildPartial();
                }
            };
        }

        private int appId_;
        private int bitField0_;
        private int eresult_;
        @SuppressWarnings("serial")
        private volatile Object fileName_;
        private boolean isExplicitDelete_;
        private byte memoizedIsInitialized;
        private int rawFileSize_;
        private ByteString shaFile_;
        private long timeStamp_;

        private CMsgClientUFSGetSingleFileInfoResponse(GeneratedMessage.Builder<?> builder) {
            super(builder);
            eresult_ = 2;
            appId_ = 0;
            fileName_ = "";
            shaFile_ = ByteString.EMPTY;
            timeStamp_ = 0L;
            rawFileSize_ = 0;
            isExplicitDelete_ = false;
            memoizedIsInitialized = -1;
        }

        private CMsgClientUFSGetSingleFileInfoResponse() {
            memoizedIsInitialized = -1;
            eresult_ = 2;
            appId_ = 0;
            fileName_ = "";
            shaFile_ = ByteString.EMPTY;
            timeStamp_ = 0L;
            rawFileSize_ = 0;
            isExplicitDelete_ = false;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfoResponse_descriptor;
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(CMsgClientUFSGetSingleFileInfoResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static CMsgClientUFSGetSingleFileInfoResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CMsgClientUFSGetSingleFileInfoResponse> parser() {
            return PARSER;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfoResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSGetSingleFileInfoResponse.class, Builder.class);
        }

        @Override
        public boolean hasEresult() {
            return (bitField0_ & 0x00000001) != 0;
        }

        @Override
        public int getEresult() {
            return eresult_;
        }

        @Override
        public boolean hasAppId() {
            return (bitField0_ & 0x00000002) != 0;
        }

        @Override
        public int getAppId() {
            return appId_;
        }

        @Override
        public boolean hasFileName() {
            return (bitField0_ & 0x00000004) != 0;
        }

        @Override
        public String getFileName() {
            Object ref = fileName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                var s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    fileName_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getFileNameBytes() {
            Object ref = fileName_;
            if (ref instanceof String) {
                var b = ByteString.copyFromUtf8((String) ref);
                fileName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public boolean hasShaFile() {
            return (bitField0_ & 0x00000008) != 0;
        }

        @Override
        public ByteString getShaFile() {
            return shaFile_;
        }

        @Override
        public boolean hasTimeStamp() {
            return (bitField0_ & 0x00000010) != 0;
        }

        @Override
        public long getTimeStamp() {
            return timeStamp_;
        }

        @Override
        public boolean hasRawFileSize() {
            return (bitField0_ & 0x00000020) != 0;
        }

        @Override
        public int getRawFileSize() {
            return rawFileSize_;
        }

        @Override
        public boolean hasIsExplicitDelete() {
            return (bitField0_ & 0x00000040) != 0;
        }

        @Override
        public boolean getIsExplicitDelete() {
            return isExplicitDelete_;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if ((bitField0_ & 0x00000001) != 0) {
                output.writeInt32(1, eresult_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                output.writeUInt32(2, appId_);
            }
            if ((bitField0_ & 0x00000004) != 0) {
                GeneratedMessage.writeString(output, 3, fileName_);
            }
            if ((bitField0_ & 0x00000008) != 0) {
                output.writeBytes(4, shaFile_);
            }
            if ((bitField0_ & 0x00000010) != 0) {
                output.writeUInt64(5, timeStamp_);
            }
            if ((bitField0_ & 0x00000020) != 0) {
                output.writeUInt32(6, rawFileSize_);
            }
            if ((bitField0_ & 0x00000040) != 0) {
                output.writeBool(7, isExplicitDelete_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if ((bitField0_ & 0x00000001) != 0) {
                size += CodedOutputStream.computeInt32Size(1, eresult_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                size += CodedOutputStream.computeUInt32Size(2, appId_);
            }
            if ((bitField0_ & 0x00000004) != 0) {
                size += GeneratedMessage.computeStringSize(3, fileName_);
            }
            if ((bitField0_ & 0x00000008) != 0) {
                size += CodedOutputStream.computeBytesSize(4, shaFile_);
            }
            if ((bitField0_ & 0x00000010) != 0) {
                size += CodedOutputStream.computeUInt64Size(5, timeStamp_);
            }
            if ((bitField0_ & 0x00000020) != 0) {
                size += CodedOutputStream.computeUInt32Size(6, rawFileSize_);
            }
            if ((bitField0_ & 0x00000040) != 0) {
                size += CodedOutputStream.computeBoolSize(7, isExplicitDelete_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public Parser<CMsgClientUFSGetSingleFileInfoResponse> getParserForType() {
            return PARSER;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CMsgClientUFSGetSingleFileInfoResponse)) {
                return super.equals(obj);
            }
            CMsgClientUFSGetSingleFileInfoResponse other = (CMsgClientUFSGetSingleFileInfoResponse) obj;

            if (hasEresult() != other.hasEresult()) return false;
            if (hasEresult() && getEresult() != other.getEresult()) return false;
            if (hasAppId() != other.hasAppId()) return false;
            if (hasAppId() && getAppId() != other.getAppId()) return false;
            if (hasFileName() != other.hasFileName()) return false;
            if (hasFileName() && !getFileName().equals(other.getFileName())) return false;
            if (hasShaFile() != other.hasShaFile()) return false;
            if (hasShaFile() && !getShaFile().equals(other.getShaFile())) return false;
            if (hasTimeStamp() != other.hasTimeStamp()) return false;
            if (hasTimeStamp() && getTimeStamp() != other.getTimeStamp()) return false;
            if (hasRawFileSize() != other.hasRawFileSize()) return false;
            if (hasRawFileSize() && getRawFileSize() != other.getRawFileSize()) return false;
            if (hasIsExplicitDelete() != other.hasIsExplicitDelete()) return false;
            if (hasIsExplicitDelete() && getIsExplicitDelete() != other.getIsExplicitDelete()) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasEresult()) {
                hash = (37 * hash) + ERESULT_FIELD_NUMBER;
                hash = (53 * hash) + getEresult();
            }
            if (hasAppId()) {
                hash = (37 * hash) + APP_ID_FIELD_NUMBER;
                hash = (53 * hash) + getAppId();
            }
            if (hasFileName()) {
                hash = (37 * hash) + FILE_NAME_FIELD_NUMBER;
                hash = (53 * hash) + getFileName().hashCode();
            }
            if (hasShaFile()) {
                hash = (37 * hash) + SHA_FILE_FIELD_NUMBER;
                hash = (53 * hash) + getShaFile().hashCode();
            }
            if (hasTimeStamp()) {
                hash = (37 * hash) + TIME_STAMP_FIELD_NUMBER;
                hash = (53 * hash) + Internal.hashLong(getTimeStamp());
            }
            if (hasRawFileSize()) {
                hash = (37 * hash) + RAW_FILE_SIZE_FIELD_NUMBER;
                hash = (53 * hash) + getRawFileSize();
            }
            if (hasIsExplicitDelete()) {
                hash = (37 * hash) + IS_EXPLICIT_DELETE_FIELD_NUMBER;
                hash = (53 * hash) + Internal.hashBoolean(getIsExplicitDelete());
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        @Override
        public CMsgClientUFSGetSingleFileInfoResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements CMsgClientUFSGetSingleFileInfoResponseOrBuilder {
            private int appId_;
            private int bitField0_;
            private int eresult_;
            private Object fileName_;
            private boolean isExplicitDelete_;
            private int rawFileSize_;

            private ByteString shaFile_;

            private long timeStamp_;

            private Builder() {
                eresult_ = 2;
                fileName_ = "";
                shaFile_ = ByteString.EMPTY;
            }

            private Builder(BuilderParent parent) {
                super(parent);
                eresult_ = 2;
                fileName_ = "";
                shaFile_ = ByteString.EMPTY;
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfoResponse_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfoResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSGetSingleFileInfoResponse.class, Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                eresult_ = 2;
                appId_ = 0;
                fileName_ = "";
                shaFile_ = ByteString.EMPTY;
                timeStamp_ = 0L;
                rawFileSize_ = 0;
                isExplicitDelete_ = false;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfoResponse_descriptor;
            }

            @Override
            public CMsgClientUFSGetSingleFileInfoResponse getDefaultInstanceForType() {
                return CMsgClientUFSGetSingleFileInfoResponse.getDefaultInstance();
            }

            @Override
            public CMsgClientUFSGetSingleFileInfoResponse build() {
                CMsgClientUFSGetSingleFileInfoResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public CMsgClientUFSGetSingleFileInfoResponse buildPartial() {
                CMsgClientUFSGetSingleFileInfoResponse result = new CMsgClientUFSGetSingleFileInfoResponse(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(CMsgClientUFSGetSingleFileInfoResponse result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) != 0) {
                    result.eresult_ = this.eresult_;
                    to_bitField0_ |= 0x00000001;
                }
                if ((from_bitField0_ & 0x00000002) != 0) {
                    result.appId_ = this.appId_;
                    to_bitField0_ |= 0x00000002;
                }
                if ((from_bitField0_ & 0x00000004) != 0) {
                    result.fileName_ = fileName_;
                    to_bitField0_ |= 0x00000004;
                }
                if ((from_bitField0_ & 0x00000008) != 0) {
                    result.shaFile_ = shaFile_;
                    to_bitField0_ |= 0x00000008;
                }
                if ((from_bitField0_ & 0x00000010) != 0) {
                    result.timeStamp_ = this.timeStamp_;
                    to_bitField0_ |= 0x00000010;
                }
                if ((from_bitField0_ & 0x00000020) != 0) {
                    result.rawFileSize_ = this.rawFileSize_;
                    to_bitField0_ |= 0x00000020;
                }
                if ((from_bitField0_ & 0x00000040) != 0) {
                    result.isExplicitDelete_ = this.isExplicitDelete_;
                    to_bitField0_ |= 0x00000040;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof CMsgClientUFSGetSingleFileInfoResponse) {
                    return mergeFrom((CMsgClientUFSGetSingleFileInfoResponse) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(CMsgClientUFSGetSingleFileInfoResponse other) {
                if (other == CMsgClientUFSGetSingleFileInfoResponse.getDefaultInstance()) return this;
                if (other.hasEresult()) {
                    setEresult(other.getEresult());
                }
                if (other.hasAppId()) {
                    setAppId(other.getAppId());
                }
                if (other.hasFileName()) {
                    fileName_ = other.fileName_;
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                if (other.hasShaFile()) {
                    setShaFile(other.getShaFile());
                }
                if (other.hasTimeStamp()) {
                    setTimeStamp(other.getTimeStamp());
                }
                if (other.hasRawFileSize()) {
                    setRawFileSize(other.getRawFileSize());
                }
                if (other.hasIsExplicitDelete()) {
                    setIsExplicitDelete(other.getIsExplicitDelete());
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                eresult_ = input.readInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            case 16: {
                                appId_ = input.readUInt32();
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            case 26: {
                                fileName_ = input.readBytes();
                                bitField0_ |= 0x00000004;
                                break;
                            }
                            case 34: {
                                shaFile_ = input.readBytes();
                                bitField0_ |= 0x00000008;
                                break;
                            }
                            case 40: {
                                timeStamp_ = input.readUInt64();
                                bitField0_ |= 0x00000010;
                                break;
                            }
                            case 48: {
                                rawFileSize_ = input.readUInt32();
                                bitField0_ |= 0x00000020;
                                break;
                            }
                            case 56: {
                                isExplicitDelete_ = input.readBool();
                                bitField0_ |= 0x00000040;
                                break;
                            }
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            @Override
            public boolean hasEresult() {
                return (bitField0_ & 0x00000001) != 0;
            }

            @Override
            public int getEresult() {
                return eresult_;
            }

            public Builder setEresult(int value) {

                eresult_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            public Builder clearEresult() {
                bitField0_ = (bitField0_ & ~0x00000001);
                eresult_ = 2;
                onChanged();
                return this;
            }

            @Override
            public boolean hasAppId() {
                return (bitField0_ & 0x00000002) != 0;
            }

            @Override
            public int getAppId() {
                return appId_;
            }

            public Builder setAppId(int value) {

                appId_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            public Builder clearAppId() {
                bitField0_ = (bitField0_ & ~0x00000002);
                appId_ = 0;
                onChanged();
                return this;
            }

            @Override
            public boolean hasFileName() {
                return (bitField0_ & 0x00000004) != 0;
            }

            @Override
            public String getFileName() {
                Object ref = fileName_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    var s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        fileName_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getFileNameBytes() {
                Object ref = fileName_;
                if (ref instanceof String) {
                    var b = ByteString.copyFromUtf8((String) ref);
                    fileName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setFileName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                fileName_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            public Builder clearFileName() {
                fileName_ = getDefaultInstance().getFileName();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
                return this;
            }

            public Builder setFileNameBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                fileName_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            @Override
            public boolean hasShaFile() {
                return (bitField0_ & 0x00000008) != 0;
            }

            @Override
            public ByteString getShaFile() {
                return shaFile_;
            }

            public Builder setShaFile(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                shaFile_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            public Builder clearShaFile() {
                bitField0_ = (bitField0_ & ~0x00000008);
                shaFile_ = getDefaultInstance().getShaFile();
                onChanged();
                return this;
            }

            @Override
            public boolean hasTimeStamp() {
                return (bitField0_ & 0x00000010) != 0;
            }

            @Override
            public long getTimeStamp() {
                return timeStamp_;
            }

            public Builder setTimeStamp(long value) {

                timeStamp_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            public Builder clearTimeStamp() {
                bitField0_ = (bitField0_ & ~0x00000010);
                timeStamp_ = 0L;
                onChanged();
                return this;
            }

            @Override
            public boolean hasRawFileSize() {
                return (bitField0_ & 0x00000020) != 0;
            }

            @Override
            public int getRawFileSize() {
                return rawFileSize_;
            }

            public Builder setRawFileSize(int value) {

                rawFileSize_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            public Builder clearRawFileSize() {
                bitField0_ = (bitField0_ & ~0x00000020);
                rawFileSize_ = 0;
                onChanged();
                return this;
            }

            @Override
            public boolean hasIsExplicitDelete() {
                return (bitField0_ & 0x00000040) != 0;
            }

            @Override
            public boolean getIsExplicitDelete() {
                return isExplicitDelete_;
            }

            public Builder setIsExplicitDelete(boolean value) {

                isExplicitDelete_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }

            public Builder clearIsExplicitDelete() {
                bitField0_ = (bitField0_ & ~0x00000040);
                isExplicitDelete_ = false;
                onChanged();
                return this;
            }
        }
    }

    public interface CMsgClientUFSGetSingleFileInfoOrBuilder extends MessageOrBuilder {
        boolean hasAppId();

        int getAppId();

        boolean hasFileName();

        String getFileName();

        ByteString getFileNameBytes();
    }

    public static final class CMsgClientUFSGetSingleFileInfo extends GeneratedMessage implements CMsgClientUFSGetSingleFileInfoOrBuilder {
        public static final int APP_ID_FIELD_NUMBER = 1;
        public static final int FILE_NAME_FIELD_NUMBER = 2;
        private static final long serialVersionUID = 0L;
        private static final CMsgClientUFSGetSingleFileInfo DEFAULT_INSTANCE;
        private static final Parser<CMsgClientUFSGetSingleFileInfo> PARSER;

        static {
            RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4, /* minor= */ 31, /* patch= */ 1, /* suffix= */ "", CMsgClientUFSGetSingleFileInfo.class.getName());
            DEFAULT_INSTANCE = new CMsgClientUFSGetSingleFileInfo();
            PARSER = new AbstractParser<CMsgClientUFSGetSingleFileInfo>() {
                @Override
                public CMsgClientUFSGetSingleFileInfo parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    Builder builder = newBuilder();
                    try {
                        builder.mergeFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(builder.buildPartial());
                    } catch (UninitializedMessageException e) {
                        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                    }
                    return builder.buildPartial();
                }
            };
        }

        private int appId_;
        private int bitField0_;
        @SuppressWarnings("serial")
        private volatile Object fileName_;
        private byte memoizedIsInitialized;

        private CMsgClientUFSGetSingleFileInfo(GeneratedMessage.Builder<?> builder) {
            super(builder);
            appId_ = 0;
            fileName_ = "";
            memoizedIsInitialized = -1;
        }

        private CMsgClientUFSGetSingleFileInfo() {
            appId_ = 0;
            fileName_ = "";
            memoizedIsInitialized = -1;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfo_descriptor;
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfo parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetSingleFileInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static CMsgClientUFSGetSingleFileInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(CMsgClientUFSGetSingleFileInfo prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static CMsgClientUFSGetSingleFileInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<CMsgClientUFSGetSingleFileInfo> parser() {
            return PARSER;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfo_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSGetSingleFileInfo.class, Builder.class);
        }

        @Override
        public boolean hasAppId() {
            return (bitField0_ & 0x00000001) != 0;
        }

        @Override
        public int getAppId() {
            return appId_;
        }

        @Override
        public boolean hasFileName() {
            return (bitField0_ & 0x00000002) != 0;
        }

        @Override
        public String getFileName() {
            Object ref = fileName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                var s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    fileName_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getFileNameBytes() {
            Object ref = fileName_;
            if (ref instanceof String) {
                var b = ByteString.copyFromUtf8((String) ref);
                fileName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        protected Builder newBuilderForType(BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if ((bitField0_ & 0x00000001) != 0) {
                output.writeUInt32(1, appId_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                GeneratedMessage.writeString(output, 2, fileName_);
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if ((bitField0_ & 0x00000001) != 0) {
                size += CodedOutputStream.computeUInt32Size(1, appId_);
            }
            if ((bitField0_ & 0x00000002) != 0) {
                size += GeneratedMessage.computeStringSize(2, fileName_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public Parser<CMsgClientUFSGetSingleFileInfo> getParserForType() {
            return PARSER;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CMsgClientUFSGetSingleFileInfo)) {
                return super.equals(obj);
            }
            CMsgClientUFSGetSingleFileInfo other = (CMsgClientUFSGetSingleFileInfo) obj;

            if (hasAppId() != other.hasAppId()) return false;
            if (hasAppId() && getAppId() != other.getAppId()) return false;
            if (hasFileName() != other.hasFileName()) return false;
            if (hasFileName() && !getFileName().equals(other.getFileName())) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasAppId()) {
                hash = (37 * hash) + APP_ID_FIELD_NUMBER;
                hash = (53 * hash) + getAppId();
            }
            if (hasFileName()) {
                hash = (37 * hash) + FILE_NAME_FIELD_NUMBER;
                hash = (53 * hash) + getFileName().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        @Override
        public CMsgClientUFSGetSingleFileInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements CMsgClientUFSGetSingleFileInfoOrBuilder {
            private int appId_;
            private int bitField0_;
            private Object fileName_;

            private Builder() {
                appId_ = 0;
                fileName_ = "";
            }

            private Builder(BuilderParent parent) {
                super(parent);
                appId_ = 0;
                fileName_ = "";
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfo_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfo_fieldAccessorTable.ensureFieldAccessorsInitialized(CMsgClientUFSGetSingleFileInfo.class, Builder.class);
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                appId_ = 0;
                fileName_ = "";
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return SteammessagesClientserverUfs.internal_static_CMsgClientUFSGetSingleFileInfo_descriptor;
            }

            @Override
            public CMsgClientUFSGetSingleFileInfo getDefaultInstanceForType() {
                return CMsgClientUFSGetSingleFileInfo.getDefaultInstance();
            }

            @Override
            public CMsgClientUFSGetSingleFileInfo build() {
                CMsgClientUFSGetSingleFileInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public CMsgClientUFSGetSingleFileInfo buildPartial() {
                CMsgClientUFSGetSingleFileInfo result = new CMsgClientUFSGetSingleFileInfo(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(CMsgClientUFSGetSingleFileInfo result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) != 0) {
                    result.appId_ = this.appId_;
                    to_bitField0_ |= 0x00000001;
                }
                if ((from_bitField0_ & 0x00000002) != 0) {
                    result.fileName_ = fileName_;
                    to_bitField0_ |= 0x00000002;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof CMsgClientUFSGetSingleFileInfo) {
                    return mergeFrom((CMsgClientUFSGetSingleFileInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(CMsgClientUFSGetSingleFileInfo other) {
                if (other == CMsgClientUFSGetSingleFileInfo.getDefaultInstance()) return this;
                if (other.hasAppId()) {
                    setAppId(other.getAppId());
                }
                if (other.hasFileName()) {
                    fileName_ = other.fileName_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                appId_ = input.readUInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            }
                            case 18: {
                                fileName_ = input.readBytes();
                                bitField0_ |= 0x00000002;
                                break;
                            }
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            @Override
            public boolean hasAppId() {
                return (bitField0_ & 0x00000001) != 0;
            }

            @Override
            public int getAppId() {
                return appId_;
            }

            public Builder setAppId(int value) {

                appId_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            public Builder clearAppId() {
                bitField0_ = (bitField0_ & ~0x00000001);
                appId_ = 0;
                onChanged();
                return this;
            }

            @Override
            public boolean hasFileName() {
                return (bitField0_ & 0x00000002) != 0;
            }

            @Override
            public String getFileName() {
                Object ref = fileName_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    var s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        fileName_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getFileNameBytes() {
                Object ref = fileName_;
                if (ref instanceof String) {
                    var b = ByteString.copyFromUtf8((String) ref);
                    fileName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setFileName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                fileName_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            public Builder clearFileName() {
                fileName_ = getDefaultInstance().getFileName();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }

            public Builder setFileNameBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                fileName_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
        }
    }
}
